/*
 * Adds help, about and invite rows; the first two switch the view model's settings page, and the
 * last opens a share chooser through the given context.
 */
package ru.velbevan.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.SettingsPage

@Composable
internal fun ColumnScope.SettingsHelpRows(vm: AppViewModel, context: android.content.Context) {
    val update = vm.update
    SettingsRow("Помощь", R.drawable.ic_help, IconColors.Orange) { vm.settingsPage = SettingsPage.Help }
    RowDivider()
    // When an update is present, the subtitle names its version and the alert shows; when it is
    // null, a fixed version string appears with no alert.
    SettingsRow("О приложении", R.drawable.ic_info, IconColors.Blue, update?.let { "доступна ${it.versionName}" } ?: "0.1.72", alert = update != null) { vm.settingsPage = SettingsPage.About }
    RowDivider()
    SettingsRow("Пригласить друзей", R.drawable.ic_person_add, IconColors.Pink) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Я в СВОЙГРАМ — присоединяйся: https://app.example")
        }
        context.startActivity(Intent.createChooser(intent, "Пригласить в СВОЙГРАМ"))
    }
}
