/*
 * Renders a confirm-dialog action label as text in the danger color.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ConfirmDialogAction(action: String) {
    Text(action, color = C.danger)
}
