/*
 * Maps a grid index to a key derived from the section string at that index.
 */
package ru.velbevan.app.ui

class EmojiPanelSectionKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
