/*
 * Looks up items[i] and returns contentType of it; out-of-range indices throw.
 */
package ru.velbevan.app.ui

internal class CallsItemsContentTypeFn(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
