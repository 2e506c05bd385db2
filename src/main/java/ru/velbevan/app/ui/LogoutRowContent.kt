/*
 * Draws a single settings row in the danger color that calls the view model's logout when tapped.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R

@Composable
fun ColumnScope.LogoutRowContent(
    vm: AppViewModel
) {
    SettingsRow("Выйти", R.drawable.ic_logout, IconColors.Gray, color = C.danger) { vm.logout() }
}
