package ru.velbevan.app.ui

import androidx.compose.runtime.Composable
import ru.velbevan.app.ProfilePhoto

// Текст диалога удаления фото: зависит от того, текущее ли это фото.
private class PhotosViewerCurrentNote(private val photo: ProfilePhoto) {
    @Composable
    operator fun invoke() {
        // Only the current flag picks the wording; other photo fields are ignored.
        Text(if (photo.current) "Главным станет предыдущее фото." else "Фото пропадёт из истории профиля.",
            color = C.muted)
    }
}
