/*
 * Adds a settings row whose click calls the view model's makeAdminLink.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R

@Composable
internal fun ColumnScope.SettingsAdminRow(vm: AppViewModel) {
    SettingsRow(
        "Войти в админку",
        R.drawable.ic_shield,
        IconColors.Purple,
        subtitle = "Одноразовая ссылка на 5 минут"
    ) {
        // The click only delegates to the view model, and the row holds no state of its own.
        vm.makeAdminLink()
    }
}
