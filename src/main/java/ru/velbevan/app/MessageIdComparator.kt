/*
 * Sorts messages by ascending id; a null id counts as Int.MAX_VALUE, placing it last.
 */
package ru.velbevan.app

import kotlin.comparisons.compareValues

internal class MessageIdComparator : Comparator<UiMsg> {
    override fun compare(
        a: UiMsg,
        b: UiMsg,
    ): Int = compareValues((a.id ?: Int.MAX_VALUE), (b.id ?: Int.MAX_VALUE))
}
