/*
 * Adapts a per-item content-type function to index lookups for the pack view.
 */
package ru.velbevan.app.ui

private class PackViewContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
