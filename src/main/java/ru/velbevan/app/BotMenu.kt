/*
 * Serializable menu entry pairing a label with a URL.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * Only url is required; text falls back to a fixed label.
 */
@Serializable
data class BotMenu(
    val text: String = "Открыть",
    val url: String,
)
