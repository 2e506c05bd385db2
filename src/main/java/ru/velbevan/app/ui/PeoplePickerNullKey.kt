package ru.velbevan.app.ui

/** Default content type of the list items: always null. */
object PeoplePickerNullKey : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type, so all items share one type.
     */
    override fun invoke(o: Any?): Nothing? = null
}
