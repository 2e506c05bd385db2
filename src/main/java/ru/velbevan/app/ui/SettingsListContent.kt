/*
 * Shows two tappable settings rows split by a divider: one opens saved items through the view
 * model, the other loads bots and switches the settings page to the bots list.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.SettingsPage

@Composable
fun ColumnScope.SettingsListContent(vm: AppViewModel) {
    SettingsRow(
        "Избранное",
        icon = R.drawable.ic_bookmark,
        tint = IconColors.Blue,
        onClick = { vm.openSaved() },
    )
    RowDivider()
    // The bots load is requested in the same click handler, just before the page switches.
    SettingsRow(
        "Мои боты",
        icon = R.drawable.ic_devices,
        tint = IconColors.Cyan,
        onClick = {
            vm.loadBots()
            vm.settingsPage = SettingsPage.Bots
        },
    )
}
