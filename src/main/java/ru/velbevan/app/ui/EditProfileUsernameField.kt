/*
 * Edits the username through a text cell that shows an @ prefix and sanitizes every change before
 * storing it in the shared state.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ColumnScope.EditProfileUsernameField(username: MutableState<String>) {
    CellField(
        "Латиница, цифры и _",
        username.value,
        { value ->
            // Only ASCII letters, digits and underscore, at most 32 characters
            username.value = value
                .removePrefix("@")
                .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
                .take(32)
        },
        "ivan_petrov",
        prefix = "@",
        keyboardType = KeyboardType.Ascii,
    )
}
