package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ru.velbevan.app.AppSettings

// Уведомления внутри открытого приложения: звук, вибросигнал, текст, звук в чате
// и всплывающие окна.
@Composable
fun ColumnScope.InAppSettingsRows() {
    // Each row passes just one named argument to setInApp. Unlike the badge rows, none depends on
    // another, so none is dimmed or guarded.
    SwitchRow(
        title = "Звук",
        subtitle = null,
        checked = AppSettings.inAppSound,
        onChange = { AppSettings.setInApp(sound = it) },
    )
    RowDivider(16.dp)
    SwitchRow(
        title = "Вибросигнал",
        subtitle = null,
        checked = AppSettings.inAppVibrate,
        onChange = { AppSettings.setInApp(vibrate = it) },
    )
    RowDivider(16.dp)
    SwitchRow(
        title = "Показывать текст",
        subtitle = "Текст сообщения во всплывающем окне",
        checked = AppSettings.inAppPreview,
        onChange = { AppSettings.setInApp(preview = it) },
    )
    RowDivider(16.dp)
    // Read from chatSound rather than an inApp field, yet written through setInApp like the other
    // rows.
    SwitchRow(
        title = "Звук в чате",
        subtitle = "Тихий звук при отправке и получении в открытом чате",
        checked = AppSettings.chatSound,
        onChange = { AppSettings.setInApp(chat = it) },
    )
    RowDivider(16.dp)
    SwitchRow(
        title = "Всплывающие окна",
        subtitle = "Показывать всплывающие окна, когда приложение открыто.",
        checked = AppSettings.inAppPopup,
        onChange = { AppSettings.setInApp(popup = it) },
    )
}
