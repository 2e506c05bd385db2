/*
 * Shows a centered placeholder note for an empty chat list.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel

class ChatListEmptyNote(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null folderTab gets the general hint pointing to the compose button and Contacts; any
        // other tab gets the shorter "no chats in this folder" text.
        CenterNote(
            if (vm.folderTab == null) "Чатов пока нет. Нажмите ✎ вверху или откройте «Контакты»"
            else "В этой папке пока нет чатов"
        )
    }
}
