/*
 * Turns an item-based content-type function into an index-based one by looking up each index in
 * items.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.CloseFriendItem

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<CloseFriendItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
