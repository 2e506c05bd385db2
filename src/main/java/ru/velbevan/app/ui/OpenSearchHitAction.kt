package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.MsgHit

class OpenSearchHitAction(
    private val ch: Chat?,
    private val vm: AppViewModel,
    private val hit: MsgHit,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        closeSearch(vm, searching, query)
        // Keep an already cached chat, otherwise register the one from the search hit
        ch?.let { vm.chats[it.id] = vm.chats[it.id] ?: it }
        // The hit's own chatId and message id are used, so this also works when ch is null.
        vm.openAt(hit.message.chatId, hit.message.id)
    }
}
