/*
 * Maps position i to key(items[i]); an out-of-range index throws from List.get.
 */
package ru.velbevan.app.ui

internal class CallsItemsKeyFn(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
