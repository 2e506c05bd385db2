/*
 * Holds one user's group membership as a serializable record; only user must be present, and
 * missing fields decode to their defaults.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * restrictedUntil and restrictMedia map to snake_case keys; other fields use their property names.
 */
@Serializable
data class GroupMember(
    val user: User,
    val role: String = "member",
    val title: String = "",
    val rights: List<String> = emptyList(),
    @SerialName("restricted_until") val restrictedUntil: String? = null,
    @SerialName("restrict_media") val restrictMedia: Boolean = false,
)
