/*
 * Confirm button that turns off the story archive through the view model.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel

// Кнопка подтверждения отключения архива историй.
private class StoryArchiveOffButton(private val vm: AppViewModel,
    private val offAsk: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // offAsk is cleared before setStoryArchive(false), so the confirmation closes first.
        TextButton(onClick = { offAsk.value = false; vm.setStoryArchive(false) }) {
            StrokeText("Отключить")
        }
    }
}
