package ru.velbevan.app

import kotlin.comparisons.compareValues

private class ContactNameComparator : Comparator<ContactEntry> {
    /**
     * Case-insensitive ascending order. lowercase() ignores the device locale.
     */
    override fun compare(a: ContactEntry, b: ContactEntry) =
        compareValues(a.contactName.lowercase(), b.contactName.lowercase())
}
