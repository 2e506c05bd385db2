package ru.velbevan.app.ui

import ru.velbevan.app.Chat

// Тип содержимого элемента списка по его индексу.
internal class ItemContentTypeAt(
    private val contentType: (Chat) -> Any?,
    private val items: List<Chat>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
