/*
 * Adapts a two-argument key function into a per-index key lookup, pairing each index with its
 * story.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.Story

// Ключ элемента itemsIndexed: key(i, items[i]).
private class ProfileStoriesRowKey(private val key: (Int, Any?) -> Any?,
    private val items: List<Story>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
