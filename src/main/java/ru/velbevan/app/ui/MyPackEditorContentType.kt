/*
 * Adapts a per-item content-type function to the grid's index-based form.
 */
package ru.velbevan.app.ui

private class MyPackEditorContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
