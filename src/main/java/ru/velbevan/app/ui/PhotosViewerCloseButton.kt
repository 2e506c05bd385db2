/*
 * Dismiss button for the photo-deletion dialog; delAsk holds the photo awaiting confirmation, or
 * null.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import ru.velbevan.app.ProfilePhoto

// Кнопка отмены в диалоге удаления фото.
private class PhotosViewerCloseButton(private val delAsk: MutableState<ProfilePhoto?>) {
    @Composable
    operator fun invoke() {
        // Clearing delAsk dismisses the request without touching the photo.
        TextButton(onClick = { delAsk.value = null }) { StrokeText("Закрыть", color = Color.White) }
    }
}
