/*
 * Serializable chat option; only chat_id is required, and absent title, username or avatar keys
 * take their defaults.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendAsOption(
    @SerialName("chat_id") val chatId: Int,
    val title: String = "",
    val username: String? = null,
    val avatar: String? = null,
)
