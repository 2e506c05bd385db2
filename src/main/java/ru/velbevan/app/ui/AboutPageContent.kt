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
        // Read once into a local: the property belongs to another class, so a smart cast would not
        // hold between the null check and versionName.
        val update = vm.update
        // One row serves both states. It is highlighted only when an update is known, and a tap
        // always runs a manual check.
        SettingsRow(
            title = if (update != null) "Обновить до ${update.versionName}" else "Проверить обновления",
            iconRes = R.drawable.ic_download,
            tint = IconColors.orange,
            active = update != null,
            onClick = { vm.checkForUpdate(manual = true) },
        )
        RowDivider()
        SwitchRow(
            label = "Обновлять автоматически",
            sub = "По Wi-Fi скачивается само, останется нажать «Установить»",
            checked = vm.autoUpdate,
            onChecked = { vm.setAutoUpdateOn(it) },
        )
        RowDivider()
        SettingsRow(
            title = "Сайт site.example",
            iconRes = R.drawable.ic_language,
            tint = IconColors.blue,
            onClick = { vm.openUrl("https://site.example") },
        )
    }
}
