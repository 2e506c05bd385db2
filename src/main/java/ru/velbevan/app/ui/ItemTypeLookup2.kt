/*
 * Maps an index to its item's content type via contentType(items[i]); the result may be null.
 */
package ru.velbevan.app.ui

class ItemTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
