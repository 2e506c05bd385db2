/*
 * Draws the label text of a create button, coloured by whether the entered name can be submitted.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.CreateBotButtonLabel(
    okName: Boolean,
    nameState: MutableState<String>,
) {
    Text(
        "Создать",
        color = if (nameState.value.isNotBlank() && okName) {
            C.accentText
        } else {
            C.muted
        },
    )
}
