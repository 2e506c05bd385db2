/*
 * Renders a text button that first closes the leave confirmation and then removes the current user
 * from chat chatId through the view model; the label depends on channel.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.velbevan.app.AppViewModel

/** `TextButton` leaving the group. */
private class GroupProfileLeaveButton(
    private val vm: AppViewModel,
    private val chatId: Int,
    private val leaveAsk: MutableState<Boolean>,
    private val channel: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered only by vm and chatId, so a change to leaveAsk alone
        // keeps the earlier lambda.
        TextButton(
            onClick = remember(vm, chatId) {
                {
                    leaveAsk.value = false
                    // When vm.me is null, nothing is removed.
                    vm.me?.let { vm.removeMember(chatId, it.id) }
                }
            },
            content = GroupProfileLeaveLabel(channel),
        )
    }
}
