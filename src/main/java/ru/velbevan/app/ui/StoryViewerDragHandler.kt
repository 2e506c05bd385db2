/*
 * Adds each vertical drag step to dragY. When the finger lifts with more than 220 px of net
 * downward travel, it calls storyViewerGo with null. dragY is reset to 0 on both end and cancel.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.Pair

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Story
import ru.velbevan.app.User

suspend fun PointerInputScope.StoryViewerDragHandler(dragY: MutableFloatState, custom: Pair<User, List<Story>>?, userId: Int, vm: AppViewModel) {
    // Upward steps subtract from dragY, so 100 px down then 150 px up ends at -50 and does
    // nothing.
    detectVerticalDragGestures(
        onDragEnd = {
            if (dragY.floatValue > 220f) storyViewerGo(custom, userId, vm, null)
            dragY.floatValue = 0f
        },
        onDragCancel = { dragY.floatValue = 0f },
        onVerticalDrag = { _, d -> dragY.floatValue = dragY.floatValue + d }
    )
}
