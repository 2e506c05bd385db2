package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R

// Строка выгрузки данных пользователя.
internal fun PrivacyExportRow(
    vm: AppViewModel,
): @Composable ColumnScope.() -> Unit = {
    SettingsRow("Выгрузить мои данные", R.drawable.ic_download, IconColors.Green) { vm.exportData() }
}
