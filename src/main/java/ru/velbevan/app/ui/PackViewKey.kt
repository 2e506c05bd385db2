/*
 * Adapts a per-item key function to index lookups for the pack view.
 */
package ru.velbevan.app.ui

private class PackViewKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
