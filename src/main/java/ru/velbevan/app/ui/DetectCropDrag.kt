/*
 * Turns pointer drags into edits of a crop frame. The frame's edges l, t, r, b are fractions of an
 * image drawn at offset (ox, oy) with size w by h pixels. At drag start the touch is compared with
 * the frame's on-screen corners to pick a mode. That mode is shared with the drag callback through
 * a local variable. Each drag delta is divided by w or h to become a fraction. It is then applied
 * to the whole frame or to the edges named by the mode's letters.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Жесты рамки кадрирования: углы двигают соответствующие стороны (не ближе
 * minSide друг к другу), «move» — всю рамку целиком с клампом в границы
 * картинки; касание вне рамки и углов жест игнорирует.
 */
suspend fun PointerInputScope.detectCropDrag(
    ox: Float,
    w: Float,
    oy: Float,
    h: Float,
    l: MutableFloatState,
    r: MutableFloatState,
    t: MutableFloatState,
    b: MutableFloatState,
    handle: Float,
    minSide: Float
) {
    // With an empty mode, the drag callback matches neither "move" nor any letter. Events are
    // still consumed, but the frame stays unchanged.
    var mode = ""
    detectDragGestures(
        onDragStart = { s ->
            val left = ox + l.floatValue * w
            val right = ox + r.floatValue * w
            val top = oy + t.floatValue * h
            val bottom = oy + b.floatValue * h
            fun nearPt(x: Float, y: Float) =
                kotlin.math.abs(s.x - x) < handle &&
                    kotlin.math.abs(s.y - y) < handle
            mode = when {
                // Corners are checked before the interior, in this order, so the first match wins.
                // For example, with handle 40 and a 30 px frame, a touch at the centre selects
                // "nw".
                nearPt(left, top) -> "nw"
                nearPt(right, top) -> "ne"
                nearPt(left, bottom) -> "sw"
                nearPt(right, bottom) -> "se"
                s.x in left..right && s.y in top..bottom -> "move"
                else -> ""
            }
        },
        onDrag = { change, drag ->
            change.consume()
            val dx = drag.x / w
            val dy = drag.y / h
            val minW = minSide / w
            val minH = minSide / h
            if (mode == "move") {
                // The size is captured first so that moving never changes the frame's width or
                // height.
                val dw = r.floatValue - l.floatValue
                val dh = b.floatValue - t.floatValue
                // The upper bound 1-dw keeps the right edge inside the image. For example, l=0.7,
                // dw=0.2 and dx=0.2 give 0.9, which is clamped to 0.8, so r becomes 1.0.
                l.floatValue = (l.floatValue + dx).coerceIn(0f, 1f - dw)
                r.floatValue = l.floatValue + dw
                t.floatValue = (t.floatValue + dy).coerceIn(0f, 1f - dh)
                b.floatValue = t.floatValue + dh
            } else {
                // Each letter moves one edge. The clamp keeps that edge within 0..1 and at least
                // minSide pixels from the opposite edge. For example, minSide 48 on w 480 gives
                // minW 0.1.
                if (mode.contains('w')) l.floatValue =
                    (l.floatValue + dx).coerceIn(0f, r.floatValue - minW)
                if (mode.contains('e')) r.floatValue =
                    (r.floatValue + dx).coerceIn(l.floatValue + minW, 1f)
                if (mode.contains('n')) t.floatValue =
                    (t.floatValue + dy).coerceIn(0f, b.floatValue - minH)
                if (mode.contains('s')) b.floatValue =
                    (b.floatValue + dy).coerceIn(t.floatValue + minH, 1f)
            }
        }
    )
}
