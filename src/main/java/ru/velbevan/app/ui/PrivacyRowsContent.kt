/*
 * Draws three privacy settings rows separated by dividers. Each row's click either flips a dialog
 * flag held by the caller or changes view-model state.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.User

/** Строки «Конфиденциальности» (облачный пароль, заблокированные, близкие друзья). */
internal class PrivacyRowsContent(
    private val me: User?,
    private val vm: AppViewModel,
    private val showPassword: MutableState<Boolean>,
    private val showBlocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardBox: ColumnScope) {
        SettingsRow(
            "Облачный пароль", R.drawable.ic_lock, IconColors.Blue,
            if (me?.hasPassword == true) "Вкл." else "Выкл.", onClick = { showPassword.value = true },
        )
        RowDivider()
        SettingsRow("Заблокированные", R.drawable.ic_block, IconColors.Red, onClick = {
            vm.loadBlocked(); showBlocked.value = true
        })
        RowDivider()
        SettingsRow(
            "Близкие друзья (истории)", R.drawable.ic_person, IconColors.Green,
            onClick = { vm.closeFriendsOpen = true },
        )
    }
}
