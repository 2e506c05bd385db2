/*
 * Shows a text button with an empty label that sets textAt to null when clicked.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

@Composable
internal fun TextClearButton(textAt: MutableState<Offset?>) {
    TextButton(onClick = { textAt.value = null }) {}
}
