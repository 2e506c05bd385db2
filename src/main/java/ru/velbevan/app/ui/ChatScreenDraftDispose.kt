package ru.velbevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import ru.velbevan.app.AppViewModel

class ChatScreenDraftDispose(private val vm: AppViewModel, private val chatId: Int, private val latestTextDelegate: State<String>) : DisposableEffectResult {
    /**
     * Reads latestTextDelegate only at dispose time, so the last typed text is kept; skipped while
     * vm.editing is set.
     */
    override fun dispose() {
        // Save the unsent draft for this chat when leaving it.
        if (vm.editing == null) vm.saveDraft(chatId, latestTextDelegate.value)
    }
}
