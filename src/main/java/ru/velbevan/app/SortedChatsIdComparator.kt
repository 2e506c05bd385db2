/*
 * Wraps a chat comparator and breaks its ties by id, descending.
 */
package ru.velbevan.app

import kotlin.comparisons.compareValues

class SortedChatsIdComparator(private val comparator: Comparator<Chat>) : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int = when (val cmp = comparator.compare(a, b)) {
        // b before a, so higher ids sort first.
        0 -> compareValues(b.id, a.id)
        else -> cmp
    }
}
