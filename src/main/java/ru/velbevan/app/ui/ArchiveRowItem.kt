/*
 * Renders the archive entry of a lazy list by handing the archived chats and view model to
 * ArchiveRow; the item scope goes unused.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat

class ArchiveRowItem(
    private val archived: List<Chat>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ArchiveRow(archived, vm)
    }
}
