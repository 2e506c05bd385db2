/*
 * Shows the cancel button of the account-deletion dialog, which calls `vm.cancelDeleteAccount`.
 * The lambda is remembered per `vm`, so recompositions reuse one instance.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.velbevan.app.AppViewModel

private class DeleteAccountDialogCancelButton(
    private val vm: AppViewModel,
) {
    @Composable
    fun Content() {
        val deleteAccountCancel: () -> Unit = remember(vm) { { vm.cancelDeleteAccount() } }
        TextButton(onClick = deleteAccountCancel) { Text("Отмена") }
    }
}
