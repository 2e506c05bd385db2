/*
 * Shows the account-deletion confirm button, which stays disabled while `vm.busy` is true.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.velbevan.app.AppViewModel

private class DeleteAccountDialogConfirmButton(
    private val vm: AppViewModel,
    private val codeState: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The lambda is created once per `vm` and `codeState` pair, but it reads `codeState.value`
        // at tap time. That way it submits the latest typed code.
        val deleteAccountConfirm: () -> Unit = remember(vm, codeState) { { vm.confirmDeleteAccount(codeState.value) } }
        TextButton(
            enabled = !vm.busy,
            onClick = deleteAccountConfirm,
        ) { Text("Удалить навсегда", color = C.danger) }
    }
}
