/*
 * Gives the grid a key for each index by applying key to that SavedGif.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.SavedGif

class EmojiPanelGifKey(
    private val key: (SavedGif) -> Any,
    private val items: List<SavedGif>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
