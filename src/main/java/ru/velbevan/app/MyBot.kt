/*
 * A serializable bot record holding a User plus a webhook URL, a webhook error and a token, each
 * null when absent.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class MyBot(
    val bot: User,
    @SerialName("webhook_url") val webhookUrl: String? = null,
    @SerialName("webhook_error") val webhookError: String? = null,
    val token: String? = null,
)
