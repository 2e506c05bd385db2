/*
 * Pairs a user with its created_at text, which kotlinx serialization requires and leaves unparsed.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val user: User,
    @SerialName("created_at") val createdAt: String,
)
