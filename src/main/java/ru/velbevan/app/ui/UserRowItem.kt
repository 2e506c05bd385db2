/*
 * Renders one user entry of a lazy list as a UserRow whose click ends the search and opens a chat
 * with that user.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

class UserRowItem(
    private val items: List<Any?>,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws unless items[i] is a User.
        val user = items[i] as User
        // Remembered on searching, query, vm and user, so recomposition reuses one action until
        // any of these changes.
        val onClick = remember(searching, query, vm, user) {
            OpenUserChatAction(vm, user, searching, query)
        }
        UserRow(user, onClick)
    }
}
