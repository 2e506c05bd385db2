package ru.velbevan.app

/** Элемент предпросмотра. */
data class PreviewItem(
    val uri: String,
    val kind: String,
    val name: String,
    val size: Long,
    val mime: String?,
    val edit: VideoEdit? = null,
)
