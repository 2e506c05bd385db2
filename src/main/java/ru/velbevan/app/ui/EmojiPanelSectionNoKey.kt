/*
 * Returns null for every section string, whatever its value.
 */
package ru.velbevan.app.ui

object EmojiPanelSectionNoKey : (String) -> Any? {
    override fun invoke(item: String): Any? {
        return null
    }
}
