package ru.velbevan.app.ui

import ru.velbevan.app.Story

// Тип элемента itemsIndexed: всегда null.
private class ProfileStoriesRowType(private val items: List<Story>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading items[i] makes an out-of-range index fail; all rows share one content type.
        items[i]
        return null
    }
}
