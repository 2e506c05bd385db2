/*
 * Draws a small round close icon that resets the shared birthday state to an empty string when
 * tapped.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import ru.velbevan.app.R

@Composable
internal fun EditProfileClearBirthdayIcon(birthday: MutableState<String>) {
    RoundIcon(R.drawable.ic_close, C.muted, 18.dp) { birthday.value = "" }
}
