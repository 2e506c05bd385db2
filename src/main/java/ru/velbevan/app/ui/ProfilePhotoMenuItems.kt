/*
 * Supplies the two items of the profile photo dropdown: picking from the gallery through the
 * caller's callback, or deleting through the view model.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel

@Composable
internal fun ColumnScope.ProfilePhotoMenuItems(
    pick: () -> Unit,
    model: AppViewModel,
    photoMenu: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Выбрать из галереи") },
        onClick = {
            photoMenu.value = false
            pick()
        },
    )
    DropdownMenuItem(
        text = { Text("Удалить фото", color = C.danger) },
        onClick = {
            photoMenu.value = false
            model.deleteAvatar()
        },
    )
}
