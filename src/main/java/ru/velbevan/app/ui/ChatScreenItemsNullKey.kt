/*
 * A function that ignores its argument and always returns null.
 */
package ru.velbevan.app.ui

object ChatScreenItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? { return null }
}
