package ru.velbevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Подпись текстовой кнопки «Отмена».
@Composable
fun RowScope.CancelButtonLabel() {
    // Needs a RowScope receiver, so it can only be called inside row content.
    Text("Отмена", color = C.accentText)
}
