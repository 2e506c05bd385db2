/*
 * Renders one chat entry of a lazy list as a swipeable row, found by its index.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat

class ChatRowItem(
    private val items: List<Any?>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws unless items[i] is a Chat, so i must index only chat entries.
        val chat = items[i] as Chat
        SwipeChatRow(chat, vm)
    }
}
