package ru.velbevan.app

import kotlin.comparisons.compareValues

class SortedChatsPinnedComparator(private val comparator: Comparator<Chat>) : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int = when (val cmp = comparator.compare(a, b)) {
        // Breaks ties by pinnedAt, newest first. Unpinned chats compare as empty and sort last.
        0 -> compareValues(b.pinnedAt.takeIf { b.pinned } ?: "", a.pinnedAt.takeIf { a.pinned } ?: "")
        else -> cmp
    }
}
