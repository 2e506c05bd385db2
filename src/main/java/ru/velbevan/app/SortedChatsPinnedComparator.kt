package ru.velbevan.app

import kotlin.comparisons.compareValues

class SortedChatsPinnedComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val cmp = comparator.compare(a, b)) {
        // Breaks ties by pinnedAt, newest first. Unpinned chats compare as empty and sort last. T
        // must be Chat.
        0 -> compareValues((b as Chat).pinnedAt.takeIf { b.pinned } ?: "", (a as Chat).pinnedAt.takeIf { a.pinned } ?: "")
        else -> cmp
    }
}
