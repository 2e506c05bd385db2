package ru.velbevan.app

import kotlin.comparisons.compareValues

internal class MessageIdComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(((a as UiMsg).id ?: Int.MAX_VALUE), ((b as UiMsg).id ?: Int.MAX_VALUE))
}
