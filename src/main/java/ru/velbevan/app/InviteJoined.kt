/*
 * Pairs a User with its joined_at string, decoded via kotlinx.serialization.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent member key decodes as true.
 */
@Serializable
data class InviteJoined(
    val user: User,
    @SerialName("joined_at") val joinedAt: String,
    val member: Boolean = true,
)
