/*
 * Maps an index to its item's key via key(items[i]); out-of-range indices throw.
 */
package ru.velbevan.app.ui

class ItemKeyLookup4(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
