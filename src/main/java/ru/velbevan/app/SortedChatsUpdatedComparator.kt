package ru.velbevan.app

import kotlin.comparisons.compareValues

class SortedChatsUpdatedComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val cmp = comparator.compare(a, b)) {
        // Breaks ties by updatedAt, newest first. A missing updatedAt sorts last.
        0 -> compareValues((b as Chat).updatedAt ?: "", (a as Chat).updatedAt ?: "")
        else -> cmp
    }
}
