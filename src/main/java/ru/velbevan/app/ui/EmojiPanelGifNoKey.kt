/*
 * A key-shaped function that yields null for every SavedGif.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.SavedGif

object EmojiPanelGifNoKey : (SavedGif) -> Any? {
    override fun invoke(item: SavedGif): Any? {
        return null
    }
}
