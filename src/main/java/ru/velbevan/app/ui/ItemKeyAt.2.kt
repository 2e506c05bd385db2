package ru.velbevan.app.ui

import ru.velbevan.app.CloseFriendItem

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<CloseFriendItem>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so items must match the list's contents.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
