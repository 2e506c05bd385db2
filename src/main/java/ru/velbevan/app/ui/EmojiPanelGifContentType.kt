/*
 * Turns an index-based content-type lookup into one on the SavedGif at that position.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.SavedGif

class EmojiPanelGifContentType(
    private val contentType: (SavedGif) -> Any?,
    private val items: List<SavedGif>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
