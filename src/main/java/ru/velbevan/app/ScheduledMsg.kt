/*
 * Serializable record of a scheduled message; snake_case keys such as send_at map to camelCase
 * properties.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only id and chat_id are required; every other key falls back to its default.
 */
@Serializable
data class ScheduledMsg(
    val id: Int,
    @SerialName("chat_id") val chatId: Int,
    val text: String = "",
    val attachment: Attachment? = null,
    val silent: Boolean = false,
    @SerialName("send_at") val sendAt: String? = null,
    @SerialName("when_online") val whenOnline: Boolean = false,
)
