/*
 * Click action for an invite result that closes the search, then shows a join card.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.InviteInfo

class JoinInviteAction(
    private val vm: AppViewModel,
    private val ch: InviteInfo,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        closeSearch(vm, searching, query)
        // The first argument is the username with a "c:" prefix, so username news gives "c:news".
        vm.showJoinCard("c:" + ch.username, ch)
    }
}
