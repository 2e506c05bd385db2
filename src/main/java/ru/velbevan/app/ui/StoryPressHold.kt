/*
 * Pauses the story for as long as the press lasts, resuming on release or cancellation.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

suspend fun PressGestureScope.StoryPressHold(paused: MutableState<Boolean>) {
    paused.value = true
    tryAwaitRelease()
    paused.value = false
}
