/*
 * Breaks ties of a wrapped chat comparator by updatedAt, descending.
 */
package ru.velbevan.app

import kotlin.comparisons.compareValues

class SortedChatsUpdatedComparator(private val comparator: Comparator<Chat>) : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int = when (val cmp = comparator.compare(a, b)) {
        // Null counts as empty, so those chats sort last.
        0 -> compareValues(b.updatedAt ?: "", a.updatedAt ?: "")
        else -> cmp
    }
}
