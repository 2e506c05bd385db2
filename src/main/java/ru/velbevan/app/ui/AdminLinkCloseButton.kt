/*
 * Renders a text button labelled «Закрыть» whose click just runs the caller's onClose callback.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Просто закрыть диалог, не открывая ссылку
internal class AdminLinkCloseButton(private val onClose: () -> Unit) {
    @Composable
    fun Content() {
        TextButton(onClick = onClose) { Text("Закрыть") }
    }
}
