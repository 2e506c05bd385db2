/*
 * A key function that returns null for every item, so no explicit key is supplied.
 */
package ru.velbevan.app.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
