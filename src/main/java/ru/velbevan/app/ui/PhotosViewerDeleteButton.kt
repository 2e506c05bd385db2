/*
 * Confirm button for the photo-deletion dialog that deletes the captured photo through the view
 * model.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.ProfilePhoto

// Кнопка подтверждения в диалоге удаления фото.
private class PhotosViewerDeleteButton(private val vm: AppViewModel,
    private val photo: ProfilePhoto, private val delAsk: MutableState<ProfilePhoto?>) {
    @Composable
    operator fun invoke() {
        // delAsk is cleared first, so the request closes even if deletePhoto throws.
        TextButton(onClick = { delAsk.value = null; vm.deletePhoto(photo) }) { StrokeText("Удалить") }
    }
}
