package ru.velbevan.app.ui

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

// Переключатель обнаружения по номеру телефона.
internal fun PrivacyDiscoverableSwitch(
    me: User?,
    vm: AppViewModel,
): @Composable () -> Unit = {
    val discoverable = me?.phoneDiscoverable ?: true
    Switch(
        checked = discoverable,
        onCheckedChange = { vm.setDiscoverable(it) },
        colors =
            SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = C.accent,
                checkedBorderColor = C.accent,
            ),
    )
}
