package ru.velbevan.app.ui

import ru.velbevan.app.Chat

// Ключ элемента списка по его индексу.
internal class ItemKeyAt(
    private val key: (Chat) -> Any,
    private val items: List<Chat>,
) : (Int) -> Any {
    /**
     * Key comes from the chat at call time; index must be below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
