/*
 * Maps an index to its item's key; out-of-range indices throw.
 */
package ru.velbevan.app.ui

class ChatScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { return key(items[i]) }

}
