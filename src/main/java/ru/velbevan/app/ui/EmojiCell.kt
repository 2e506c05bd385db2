package ru.velbevan.app.ui

/** Ячейка сетки эмодзи-панели: один эмодзи. */
data class EmojiCell(val emoji: String)
