package ru.velbevan.app

/** Локально выбранный файл (метаданные для UI, до upload на сервер). */
data class PickedFile(val name: String, val size: Long, val mime: String?)
