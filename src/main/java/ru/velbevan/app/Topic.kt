/*
 * Serializable chat topic linked to its chat through chat_id; absent fields decode to their
 * defaults, so only id, chat_id and title must be present in the input.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Topic(
    val id: Int,
    @SerialName("chat_id") val chatId: Int,
    val title: String,
    val emoji: String = "",
    val closed: Boolean = false,
    // системную тему настраивать нельзя
    val system: Boolean = false,
    @SerialName("last_message") val lastMessage: Message? = null,
    val unread: Int = 0,
)
