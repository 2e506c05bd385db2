package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One inline-keyboard button: a URL, a mini-app, or callback data sent back to the bot. */
@Serializable
data class InlineButton(
    val text: String = "",
    val url: String? = null,
    @SerialName("web_app") val webApp: WebAppRef? = null,
    @SerialName("callback_data") val callbackData: String? = null,
)
