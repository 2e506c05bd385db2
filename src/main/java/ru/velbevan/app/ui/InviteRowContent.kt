/*
 * Shows a group or channel invite as a user row, converting it into a User and joining on click.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.InviteInfo
import ru.velbevan.app.User

// Строка приглашения в группу или канал, показанная как пользователь.
internal class InviteRowContent(
    private val items: List<InviteInfo>,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val inv = items[i]
        // Any kind other than "group" gets the channel prefix; a null title becomes "Канал".
        val asUser = User(
            id = inv.chatId,
            name = (if (inv.kind == "group") "👥 " else "📢 ") + (inv.title ?: "Канал"),
            username = inv.username, avatar = inv.avatar,
        )
        // Remembered per states, view model and invite, so recomposition reuses the same click
        // action.
        val onClick = remember(searching, query, vm, inv) { JoinInviteAction(vm, inv, searching, query) }
        UserRow(asUser, onClick)
    }
}
