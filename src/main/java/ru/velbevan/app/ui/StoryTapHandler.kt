/*
 * Turns taps on the story viewer into navigation. Holding a finger pauses the story through
 * StoryPressHold, a tap on the left third goes back, and any other tap goes forward.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.Pair

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Story
import ru.velbevan.app.StoryGroup
import ru.velbevan.app.User

suspend fun PointerInputScope.StoryTapHandler(paused: MutableState<Boolean>, index: Int, group: StoryGroup, userId: Int, vm: AppViewModel, custom: Pair<User, List<Story>>?, myId: Int?, progress: MutableFloatState) {
    // onPress runs for every press, short taps included, so paused is set while the finger is
    // down. On a 1080 px wide view, taps with x below 360 go back.
    detectTapGestures(
        onPress = { StoryPressHold(paused) },
        // тап по левой трети — назад, иначе — вперёд
        onTap = {
            if (it.x < size.width / 3f) storyViewerPrev(index, userId, vm, custom, myId, progress)
            else storyViewerNext(index, group, userId, vm, custom, myId)
        }
    )
}
