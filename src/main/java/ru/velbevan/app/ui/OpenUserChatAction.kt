/*
 * Click action for a user search result: it closes the search first, then asks the view model to
 * open a chat with that user's id.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

class OpenUserChatAction(
    private val vm: AppViewModel,
    private val user: User,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        closeSearch(vm, searching, query)
        vm.openChatWith(user.id)
    }
}
