/*
 * Adapts a per-item key function to the grid's index-based form.
 */
package ru.velbevan.app.ui

private class MyPackEditorKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
