/*
 * Builds the settings menu as rows inside a column, with each tap either setting vm.settingsPage
 * to a sub-page or calling a view-model action. RowDivider separates the rows, and some rows show
 * a short value summarising current state read from the view model, AppSettings or I18n.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.I18n
import ru.velbevan.app.R
import ru.velbevan.app.SettingsPage

internal class SettingsColumnContent(private val vm: AppViewModel) {

    @Composable
    fun ColumnScope.invoke() {
        SettingsRow("Уведомления и звуки", R.drawable.ic_bell, IconColors.Red,
            onClick = { vm.settingsPage = SettingsPage.Notifications })
        RowDivider()
        SettingsRow("Конфиденциальность", R.drawable.ic_lock, IconColors.Gray,
            onClick = { vm.settingsPage = SettingsPage.Privacy })
        RowDivider()
        SettingsRow("Устройства", R.drawable.ic_devices, IconColors.Cyan, onClick = { vm.openDevices() })
        RowDivider()
        SettingsRow("Данные и память", R.drawable.ic_storage, IconColors.Green,
            onClick = { vm.settingsPage = SettingsPage.Data })
        RowDivider()
        SettingsRow(
            "Настройки чатов", R.drawable.ic_palette, IconColors.Blue,
            value = themeLabels[vm.themeMode] ?: "Как в системе",
            onClick = { vm.settingsPage = SettingsPage.Appearance }
        )
        RowDivider()
        SettingsRow(
            "Папки с чатами", R.drawable.ic_folder, IconColors.Cyan,
            value = vm.folders.size.takeIf { it > 0 }?.toString(),
            onClick = { vm.settingsPage = SettingsPage.Folders }
        )
        RowDivider()
        SettingsRow(
            "Стикеры", R.drawable.ic_sticker, IconColors.Orange,
            value = vm.stickerPacks?.size?.toString(),
            onClick = { vm.loadStickers(true); vm.stickerPackView = "" }
        )
        RowDivider()
        SettingsRow(
            "Энергосбережение", R.drawable.ic_battery, IconColors.Green,
            value = when {
                AppSettings.powerSaving -> "Вкл."
                AppSettings.powerLevel == 0 -> "Выкл."
                else -> null
            },
            onClick = { vm.settingsPage = SettingsPage.Power }
        )
        RowDivider()
        SettingsRow(
            "Язык", R.drawable.ic_language, IconColors.Purple,
            value = if (I18n.lang == "en") "English" else "Русский",
            onClick = { vm.settingsPage = SettingsPage.Language }
        )
    }
}
