/*
 * Renders a chat-list row by index, handing the chat at that position and the view model to
 * SwipeChatRow.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat

// Содержимое строки списка чатов по индексу элемента.
internal class ChatRowContent(
    private val items: List<Chat>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items.
        SwipeChatRow(items[i], vm)
    }
}
