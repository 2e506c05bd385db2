package ru.velbevan.app

/** Параметры редактирования видео: обрезка и качество. */
data class VideoEdit(
    val start: Double = 0.0,
    val end: Double? = null,        // null = до конца
    val quality: String? = null,
)
