package ru.velbevan.app

import kotlin.comparisons.compareValues

class SortedChatsIdComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val cmp = comparator.compare(a, b)) {
        // Last tie-break: larger id first, so only equal ids compare as 0.
        0 -> compareValues((b as Chat).id, (a as Chat).id)
        else -> cmp
    }
}
