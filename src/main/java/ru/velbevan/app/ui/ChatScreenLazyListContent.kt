/*
 * Holds the message list, view model, chat and the shared deleting, selected and replyTo states,
 * and serves as a LazyListScope content builder that hands them all to chatScreenLazyList.
 */
package ru.velbevan.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.UiMsg

private class ChatScreenLazyListContent(
    private val messages: List<UiMsg>,
    private val model: AppViewModel,
    private val lastId: Int?,
    private val chat: Chat?,
    private val chatId: Int,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val deleting: MutableState<List<UiMsg>?>,
    private val selected: MutableState<Set<Int>>,
    private val replyTo: MutableState<UiMsg?>,
) : (LazyListScope) -> Unit {
    /**
     * Runs with the scope the lazy list is building; the MutableState holders are passed by
     * reference, so writes made inside the list reach the caller's state.
     */
    override fun invoke(scope: LazyListScope) = chatScreenLazyList(
        messages = messages,
        model = model,
        lastId = lastId,
        chat = chat,
        chatId = chatId,
        clipboard = clipboard,
        context = context,
        deleting = deleting,
        selected = selected,
        replyTo = replyTo,
        scope = scope
    )
}
