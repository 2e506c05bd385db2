/*
 * Content-type function that returns null for every item, whatever argument.
 */
package ru.velbevan.app.ui

internal object CallsItemsContentTypeDefault : (Any?) -> Any? {
    override fun invoke(unused: Any?): Any? = null
}
