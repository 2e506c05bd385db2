package ru.velbevan.app.ui

/** Maps an item index to the content type of the item at that index. */
class PeoplePickerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The item is looked up by index on each call; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
