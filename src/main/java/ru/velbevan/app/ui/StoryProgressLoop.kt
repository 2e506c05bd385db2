/*
 * Advances a story's progress from its current value to 1 in 50 ms ticks, holding still while
 * paused or while the viewers list is open, then moves on to the next story.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.delay

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Story
import ru.velbevan.app.StoryGroup
import ru.velbevan.app.User

suspend fun StoryProgressLoop(progress: MutableFloatState, paused: MutableState<Boolean>, viewersOpen: MutableState<Boolean>, index: Int, group: StoryGroup, userId: Int, vm: AppViewModel, custom: Pair<User, List<Story>>?, myId: Int?) {
    // Each unpaused tick adds 1/120, so from 0 the bar fills after 120 ticks; paused ticks still
    // wait 50 ms.
    while (progress.floatValue < 1f) {
        if (!paused.value && !viewersOpen.value) {
            // шаг 50 мс при длительности истории 6 с
            progress.floatValue = (progress.floatValue + 50f / 6000f).coerceAtMost(1f)
        }
        delay(50)
    }
    // Reached only when progress hits 1; cancelling the coroutine during delay skips this advance.
    storyViewerNext(index, group, userId, vm, custom, myId)
}
