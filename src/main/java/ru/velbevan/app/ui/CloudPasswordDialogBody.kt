/*
 * Renders the scrollable body of the cloud-password dialog from mutable states owned by the
 * caller. When `has` is true it asks for the current password; otherwise it shows an explanatory
 * note. Unless removal mode is on, it shows new-password, repeat and hint fields, plus a mismatch
 * warning. Tapping the disable link sets `removingState`, which hides those fields here and
 * switches the title in `CloudPasswordDialogTitle`, which reads the same state.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel

/**
 * Keeps no state of its own: every typed value is written into the passed `MutableState`s, so the
 * text outlives this object and stays visible to whoever owns those states. `has` and `match` are
 * fixed per instance, so they are only as current as the values given at construction.
 */
internal class CloudPasswordDialogBody(
    private val has: Boolean,
    private val match: Boolean,
    private val vm: AppViewModel,
    private val currentState: MutableState<String>,
    private val removingState: MutableState<Boolean>,
    private val pwState: MutableState<String>,
    private val pw2State: MutableState<String>,
    private val hintState: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (!has) {
                Text(
                    "Пароль понадобится при входе на новом устройстве — после кода из письма.",
                    color = C.muted,
                    fontSize = 13.sp,
                )
            }
            // The current-password field appears only when a password already exists, and it stays
            // visible in removal mode too.
            if (has) {
                Field(
                    value = currentState.value,
                    onValueChange = { currentState.value = it },
                    placeholder = "Текущий пароль",
                    keyboardType = KeyboardType.Password,
                    isPassword = true,
                )
            }
            if (!removingState.value) {
                Field(
                    value = pwState.value,
                    onValueChange = { pwState.value = it.take(128) },
                    placeholder = "Новый пароль (от 6 символов)",
                    keyboardType = KeyboardType.Password,
                    isPassword = true,
                )
                Field(
                    value = pw2State.value,
                    onValueChange = { pw2State.value = it.take(128) },
                    placeholder = "Ещё раз",
                    keyboardType = KeyboardType.Password,
                    isPassword = true,
                )
                // `match` is computed outside this class. The warning waits until the repeat field
                // has text, so it does not flag an empty second entry.
                if (pw2State.value.isNotEmpty() && !match) {
                    Text("Пароли не совпадают", color = C.danger, fontSize = 13.sp)
                }
                Field(
                    value = hintState.value,
                    onValueChange = { hintState.value = it.take(64) },
                    placeholder = "Подсказка (необязательно)",
                )
            }
            // The view-model error shows in every mode, including removal.
            vm.error?.let { Text(it, color = C.danger, fontSize = 13.sp) }
            // The link shows only while a password exists and removal is not yet chosen. Nothing
            // in this class sets `removingState` back to false.
            if (has && !removingState.value) {
                Text(
                    "Отключить пароль",
                    color = C.danger,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clickable { removingState.value = true },
                )
            }
        }
    }
}
