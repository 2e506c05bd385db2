/*
 * Serializable inline keyboard as rows of buttons, empty when the key is absent.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplyMarkup(
    @SerialName("inline_keyboard")
    val inlineKeyboard: List<List<InlineButton>> = emptyList(),
)
