/*
 * Serializable command name whose description defaults to empty when absent.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class BotCommand(
    val command: String,
    val description: String = "",
)
