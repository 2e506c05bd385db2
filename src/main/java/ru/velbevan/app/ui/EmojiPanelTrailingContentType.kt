/*
 * Gives each index the content type computed from its EmojiCell in items.
 */
package ru.velbevan.app.ui

class EmojiPanelTrailingContentType(
    private val contentType: (EmojiCell) -> Any?,
    private val items: List<EmojiCell>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
