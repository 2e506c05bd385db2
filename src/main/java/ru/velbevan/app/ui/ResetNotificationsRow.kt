/*
 * Shows a danger-colored reset row. Tapping it only sets askReset to true and leaves the
 * confirmation and the reset itself to whoever reads that state.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.ResetNotificationsRow(askReset: MutableState<Boolean>) {
    SettingsRow("Сбросить настройки уведомлений", color = C.danger, subtitle = "Сбросить особые настройки уведомлений для отдельных контактов, групп и каналов.") { askReset.value = true }
}
