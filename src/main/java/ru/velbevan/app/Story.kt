/*
 * Models one story record for kotlinx.serialization, mapping snake_case JSON keys to Kotlin
 * properties.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and user_id are required when decoding; absent keys fall back to empty strings, zero
 * counts, false flags or null.
 */
@Serializable
data class Story(
    val id: Int,
    @SerialName("user_id") val userId: Int,
    val attachment: Attachment? = null,
    val caption: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    val close: Boolean = false,
    val viewed: Boolean = false,
    @SerialName("my_reaction") val myReaction: String? = null,
    val audience: String? = null,
    val views: Int = 0,
    val reactions: Int = 0,
    val pinned: Boolean = false,
    val expired: Boolean = false
)
