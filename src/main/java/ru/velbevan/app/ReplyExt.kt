/*
 * Holds a replied-to message for kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only the two ids; every other field has a default.
 */
@Serializable
data class ReplyExt(
    @SerialName("chat_id")
    val chatId: Int,
    @SerialName("message_id")
    val messageId: Int,
    @SerialName("chat_title")
    val chatTitle: String? = null,
    val name: String = "",
    val text: String = "",
    val quote: String? = null,
)
