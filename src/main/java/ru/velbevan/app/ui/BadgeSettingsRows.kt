package ru.velbevan.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import ru.velbevan.app.AppSettings

// Настройки счётчика.
// Первый switch — главный: когда он выключен, зависимые строки показаны приглушёнными
// (alpha 0.5), а их переключение не меняет настройки.
@Composable
fun ColumnScope.BadgeSettingsRows() {
    SwitchRow(
        title = "Показывать счётчик",
        subtitle = null,
        checked = AppSettings.badgeShow,
        onChange = { AppSettings.setBadge(show = it) },
    )
    RowDivider(16.dp)
    // Alpha only dims the row and does not block touches, so each dependent switch also checks
    // badgeShow itself.
    Box(
        modifier = Modifier.alpha(if (AppSettings.badgeShow) 1f else 0.5f),
        contentAlignment = Alignment.TopStart,
    ) {
        // While badgeShow is false the tap is dropped, so checked keeps showing the stored
        // badgeMuted value.
        SwitchRow(
            title = "Чаты без уведомлений",
            subtitle = "Учитывать чаты с выключенным звуком",
            checked = AppSettings.badgeMuted,
            onChange = { if (AppSettings.badgeShow) AppSettings.setBadge(muted = it) },
        )
    }
    RowDivider(16.dp)
    Box(
        modifier = Modifier.alpha(if (AppSettings.badgeShow) 1f else 0.5f),
        contentAlignment = Alignment.TopStart,
    ) {
        // The subtitle follows the switch: on counts messages, off counts chats.
        SwitchRow(
            title = "Число сообщений",
            subtitle = if (AppSettings.badgeMessages) "Считать сообщения" else "Считать чаты",
            checked = AppSettings.badgeMessages,
            onChange = { if (AppSettings.badgeShow) AppSettings.setBadge(messages = it) },
        )
    }
}
