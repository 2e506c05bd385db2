package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

// Правила видимости профиля.
internal fun PrivacyVisibilityRows(
    me: User?,
    vm: AppViewModel,
): @Composable ColumnScope.() -> Unit = {
    PrivacyRow(
        "Номер телефона",
        me?.privacyPhone ?: "contacts",
        "phone",
        { vm.setPrivacy("privacy_phone", it) },
    )
    RowDivider(16.dp)
    PrivacyRow(
        "Время захода",
        me?.privacyLastSeen ?: "all",
        "last_seen",
        { vm.setPrivacy("privacy_last_seen", it) },
    )
    RowDivider(16.dp)
    PrivacyRow(
        "Фото профиля",
        me?.privacyPhoto ?: "all",
        "photo",
        { vm.setPrivacy("privacy_photo", it) },
    )
    RowDivider(16.dp)
    PrivacyRow(
        "«О себе» и день рождения",
        me?.privacyBio ?: "all",
        "bio",
        { vm.setPrivacy("privacy_bio", it) },
    )
    RowDivider(16.dp)
    PrivacyRow(
        "Звонки",
        me?.privacyCalls ?: "all",
        "calls",
        { vm.setPrivacy("privacy_calls", it) },
    )
    RowDivider(16.dp)
    PrivacyRow(
        "Добавлять в группы",
        me?.privacyGroups ?: "all",
        "groups",
        { vm.setPrivacy("privacy_groups", it) },
    )
    RowDivider(16.dp)
    PrivacyRow(
        "Ссылка в пересланных",
        me?.privacyForwards ?: "all",
        "forwards",
        { vm.setPrivacy("privacy_forwards", it) },
    )
}
