/*
 * Serializable chat data where the JSON key chat_id maps to chatId and missing fields take
 * defaults.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SenderChat(
    @SerialName("chat_id") val chatId: Int? = null,
    val title: String = "",
    val avatar: String? = null,
    val username: String? = null,
)
