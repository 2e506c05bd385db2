/*
 * Adds the profile settings rows and the dialogs they open. The status, color and QR dialogs share
 * one string state, so at most one of them shows at a time, while the language dialog has its own
 * boolean. Other rows pass the user to the view model, set a view-model flag, or switch the
 * settings page.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.I18n
import ru.velbevan.app.R
import ru.velbevan.app.SettingsPage
import ru.velbevan.app.User

@Composable
internal fun ColumnScope.SettingsProfileRows(user: User?, vm: AppViewModel) {
    // Key of the dialog currently shown: "status", "color", "qr" or "" for none
    var openDialog by remember { mutableStateOf("") }

    SettingsRow("Эмодзи-статус", R.drawable.ic_emoji, IconColors.Orange, user?.emojiStatus ?: "нет") { openDialog = "status" }
    RowDivider()
    SettingsRow("Цвет профиля", R.drawable.ic_palette, IconColors.Purple) { openDialog = "color" }
    RowDivider()
    // The QR dialog opens only when the user and their username are both non-null; otherwise the
    // tap does nothing.
    SettingsRow("QR-код профиля", R.drawable.ic_qr, IconColors.Blue) { if (user?.username != null) openDialog = "qr" }
    RowDivider()
    SettingsRow("Фото профиля", R.drawable.ic_image, IconColors.Pink) { user?.let { vm.openPhotos(it) } }
    RowDivider()
    SettingsRow("Архив историй", R.drawable.ic_history, IconColors.Gray) { vm.storyArchiveOpen = true }
    RowDivider()
    var openLanguage by remember { mutableStateOf(false) }
    SettingsRow("Язык · Language", R.drawable.ic_language, IconColors.Cyan, if (I18n.lang == "en") "English" else "Русский") { openLanguage = true }
    if (openLanguage) LanguageDialog { openLanguage = false }
    RowDivider()
    // The count shows only for a non-empty list, so three replies show "3", while an empty list
    // gives null and no subtitle.
    SettingsRow("Быстрые ответы", R.drawable.ic_reply, IconColors.Green, vm.quickReplies.takeIf { it.isNotEmpty() }?.size?.toString()) { vm.settingsPage = SettingsPage.Quick }
    RowDivider()
    SettingsRow("Приветствие и «нет на месте»", R.drawable.ic_chat, IconColors.Cyan) { vm.settingsPage = SettingsPage.Business }

    when (openDialog) {
        "status" -> StatusDialog(vm) { openDialog = "" }
        "color" -> ColorDialog(vm) { openDialog = "" }
        "qr" -> QrDialog(vm) { openDialog = "" }
    }
}
