/*
 * Shows a text button that calls the supplied `onClose` lambda when tapped.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class CloudPasswordDialogCloseButton(
    private val onClose: () -> Unit,
) {
    @Composable
    fun Content() {
        TextButton(onClick = onClose) { Text("Закрыть") }
    }
}
