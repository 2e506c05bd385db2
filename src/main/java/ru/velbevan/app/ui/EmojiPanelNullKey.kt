/*
 * Key function that ignores its item and always returns null.
 */
package ru.velbevan.app.ui

object EmojiPanelNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
