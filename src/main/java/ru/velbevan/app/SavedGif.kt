package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * Сохранённая GIF-анимация.
 */
@Serializable
data class SavedGif(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val size: Long = 0,
)
