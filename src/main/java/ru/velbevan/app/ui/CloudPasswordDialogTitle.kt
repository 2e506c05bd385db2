/*
 * Chooses the cloud-password dialog title. Removal mode is checked before `has`, so removing an
 * existing password shows the removal title. With neither flag set, the plain title is shown.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class CloudPasswordDialogTitle(
    private val has: Boolean,
    private val removingState: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Text(
            when {
                removingState.value -> "Отключить пароль"
                has -> "Сменить облачный пароль"
                else -> "Облачный пароль"
            },
            color = C.text,
            fontWeight = FontWeight.SemiBold,
        )
    }

}
