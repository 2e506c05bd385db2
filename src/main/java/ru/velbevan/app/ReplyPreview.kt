/*
 * Serializable message preview holding sender, text and a deleted flag.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent text, deleted or sender_title keys take the defaults shown.
 */
@Serializable
data class ReplyPreview(
    val id: Int,
    @SerialName("sender_id") val senderId: Int,
    val text: String = "",
    val deleted: Boolean = false,
    @SerialName("sender_title") val senderTitle: String? = null
)
