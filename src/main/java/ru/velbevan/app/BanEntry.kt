/*
 * Serializable pairing of a User with an optional created_at string.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanEntry(
    val user: User,
    @SerialName("created_at") val createdAt: String? = null,
)
