/*
 * Renders the birthday as a settings row. Tapping it passes the shared state to pickBirthday, and
 * the clear icon writes back to the same state, so the row recomposes.
 */
package ru.velbevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.EditProfileBirthdayRow(birthday: MutableState<String>, context: Context) {
    // An empty formatted value selects the placeholder label, the alternate color and no trailing
    // icon.
    val birthdayFormatted = Fmt.birthday(birthday.value)
    val birthdayText = birthdayFormatted.ifEmpty { "Указать" }
    val birthdayColor = if (birthdayFormatted.isEmpty()) C.accentText else C.text
    // Clear button only when a birthday is shown
    val birthdayTrailing: (@Composable () -> Unit)? = if (birthdayFormatted.isEmpty()) null else {
        {
            EditProfileClearBirthdayIcon(birthday)
        }
    }
    SettingsRow(
        birthdayText,
        color = birthdayColor,
        trailing = birthdayTrailing,
        onClick = { pickBirthday(context, birthday) },
    )
}
