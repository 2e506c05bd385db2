/*
 * Yields null for every EmojiCell, ignoring the cell entirely.
 */
package ru.velbevan.app.ui

object EmojiPanelTrailingNoKey : (EmojiCell) -> Any? {
    override fun invoke(item: EmojiCell): Any? {
        return null
    }
}
