/*
 * Lays out the about section as an update row, an auto-update switch and a website row separated
 * by dividers, with every value and action taken from the shared view model.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R

// "О приложении": действия обновления, тумблер автообновления
// и ссылка на сайт
internal class AboutPageContent(private val vm: AppViewModel) {
    @Composable
    fun ColumnScope.Content() {
        // Read once so the title and the alert badge come from the same value; null means nothing
        // is pending, and in either case a click starts a manual check.
        val update = vm.update
        SettingsRow(
            title = if (update != null) "Обновить до ${update.versionName}" else "Проверить обновления",
            icon = R.drawable.ic_download,
            tint = IconColors.Orange,
            alert = update != null,
            onClick = { vm.checkForUpdate(manual = true) },
        )
        RowDivider()
        SwitchRow(
            title = "Обновлять автоматически",
            subtitle = "По Wi-Fi скачивается само, останется нажать «Установить»",
            checked = vm.autoUpdate,
            onChange = { vm.setAutoUpdateOn(it) },
        )
        RowDivider()
        SettingsRow(
            title = "Сайт site.example",
            icon = R.drawable.ic_language,
            tint = IconColors.Blue,
            onClick = { vm.openUrl("https://site.example") },
        )
    }
}
