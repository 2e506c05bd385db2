/*
 * Pairs a user with optional joined_at text; a missing key decodes as null.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinedEntry(
    val user: User,
    @SerialName("joined_at") val joinedAt: String? = null,
)
