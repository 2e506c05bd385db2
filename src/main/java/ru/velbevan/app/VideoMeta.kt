package ru.velbevan.app

/** Метаданные видео. */
class VideoMeta(
    val duration: Double?,
    val width: Int?,
    val height: Int?,
    val thumb: ByteArray?,   // превью-кадр
)
