package ru.velbevan.app.ui

// Ключ элемента списка по его индексу.
internal class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Key comes from the chat at call time; index must be below items.size.
     * Throws if index is outside items, so items must match the list's contents.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
