/*
 * Turns pointer input over the image into shared state: in text mode a tap sets textAt, otherwise
 * a drag builds a freehand stroke. Positions are kept relative to the image rect and clamped to
 * 0..1, so a touch outside it lands on the edge. A drag start appends a new DrawStroke, and each
 * move appends a point to the last one.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

// Maps a pointer position into the image's 0..1 coordinate space.
private fun normalizedOffset(offset: Offset, ox: Float, oy: Float, w: Float, h: Float): Offset =
    Offset(
        ((offset.x - ox) / w).coerceIn(0f, 1f),
        ((offset.y - oy) / h).coerceIn(0f, 1f),
    )

private fun addStroke(
    list: SnapshotStateList<DrawStroke>,
    color: MutableState<Color>,
    thick: MutableState<Boolean>,
    tick: MutableIntState,
    offset: Offset,
) {
    // Width is a fraction of the image size: 0.022 when thick, 0.009 otherwise.
    list.add(DrawStroke(color.value, if (thick.value) 0.022f else 0.009f, mutableListOf(offset)))
    tick.intValue = tick.intValue + 1
}

internal suspend fun PointerInputScope.handlePointerGestures(
    textMode: MutableState<Boolean>,
    ox: Float, w: Float,
    oy: Float, h: Float,
    textAt: MutableState<Offset?>,
    strokes: SnapshotStateList<DrawStroke>,
    color: MutableState<Color>,
    thick: MutableState<Boolean>,
    tick: MutableIntState,
) {
    if (textMode.value) {
        detectTapGestures(onTap = { offset ->
            textAt.value = normalizedOffset(offset, ox, oy, w, h)
        })
        return
    }
    // Moves add points to the last stroke's own list rather than to the snapshot list, so tick is
    // bumped on every move. Consuming the change keeps the drag from reaching other handlers.
    detectDragGestures(
        onDragStart = { offset ->
            addStroke(strokes, color, thick, tick, normalizedOffset(offset, ox, oy, w, h))
        },
        onDrag = { change, _ ->
            change.consume()
            val offset = change.position
            strokes.lastOrNull()?.points?.add(normalizedOffset(offset, ox, oy, w, h))
            tick.intValue = tick.intValue + 1
        },
    )
}
