/*
 * Gives each index the key computed from its EmojiCell in items.
 */
package ru.velbevan.app.ui

class EmojiPanelTrailingKey(
    private val key: (EmojiCell) -> Any,
    private val items: List<EmojiCell>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
