/*
 * Lays out the profile form inside a column, both for first-time setup (first = true) and for the
 * settings page. Name and username edits go into MutableState holders owned by the caller. The
 * Done key on the username field and the save button both pass those current values to
 * vm.saveProfile. The back link, discoverability switch, contact hints and logout appear only when
 * first is false.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel

@Composable
private fun ColumnScope.ProfileScreenContent(
    first: Boolean,
    vm: AppViewModel,
    nameState: MutableState<String>,
    usernameState: MutableState<String>,
) {
    if (!first) {
        // Going back is done only by setting vm.settingsPage to null on the view model.
        LinkButton("← Назад") { vm.settingsPage = null }
    }
    AvatarEditor(vm)
    Title(if (first) "Как вас называть?" else "Настройки")
    if (first) {
        Hint("Имя увидят ваши собеседники. По номеру и @имени пользователя вас смогут найти.")
    }
    FieldLabel("Имя — можно по-русски")
    Field(
        nameState.value,
        { nameState.value = it.take(64) },
        "Иван Петров",
        capitalization = KeyboardCapitalization.Words,
    )
    FieldLabel("Имя пользователя — латиница, цифры и _, от 5 символов")
    // The username is cleaned on every edit, not on save. For example, "@Ivan.Petrov!" loses its
    // leading @, then the dot and "!", and becomes "IvanPetrov", capped at 32 characters.
    Field(
        usernameState.value,
        { v ->
            // Only Latin letters, digits and underscore are allowed in a username.
            usernameState.value = v.removePrefix("@")
                .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
                .take(32)
        },
        "ivan_petrov",
        keyboardType = KeyboardType.Ascii,
        prefix = "@",
        onDone = { vm.saveProfile(nameState.value, usernameState.value) },
    )
    // Passing !vm.busy disables saving while the view model reports busy.
    PrimaryButton("Сохранить", !vm.busy) { vm.saveProfile(nameState.value, usernameState.value) }
    ErrorText(vm.error)
    if (!first) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Находить меня по номеру", color = C.text, fontSize = 15.sp)
                Text(
                    "Если выключить, вас не увидят в контактах и не найдут по номеру телефона",
                    color = C.muted,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            // With no loaded profile (vm.me is null) the switch shows as on. Toggling it calls
            // vm.setDiscoverable instead of keeping any local state.
            Switch(
                checked = vm.me?.phoneDiscoverable ?: true,
                onCheckedChange = { vm.setDiscoverable(it) },
                colors = SwitchDefaults.colors(checkedTrackColor = C.badge),
            )
        }
        Hint("Телефон: " + (vm.me?.phone ?: "—"))
        // A missing email shows as empty, unlike the dash shown for a missing phone.
        Hint("Почта для кодов: " + (vm.me?.email ?: ""))
        OutlinedButton(
            onClick = { vm.logout() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = C.danger),
            border = BorderStroke(1.dp, C.danger),
        ) {
            Text("Выйти из аккаунта")
        }
        Text("Версия 0.1.72", color = C.time, fontSize = 12.sp)
    }
}
