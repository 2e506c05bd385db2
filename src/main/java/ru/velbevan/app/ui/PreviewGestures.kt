/*
 * Pointer handlers for an image editor that draws a picture at pixel offset (ox, oy) with size
 * w×h. Both turn pixel positions and drag deltas into fractions of that picture by subtracting the
 * offset and dividing by the size. cropGestures moves or resizes a crop frame through getter and
 * setter lambdas, so the caller owns the frame's state. drawGestures appends freehand strokes to a
 * snapshot list, or picks a caption point, storing every point as a 0..1 fraction.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Жесты рамки кадрирования над картинкой (ox, oy, w, h в px). Углы (зона [cornerPx]) двигают две
 * стороны, края (зона [edgePx]) — одну, касание внутри рамки двигает её целиком. Стороны — доли 0..1.
 */
suspend fun PointerInputScope.cropGestures(
    ox: Float, w: Float, oy: Float, h: Float,
    l: () -> Float, r: () -> Float, t: () -> Float, b: () -> Float,
    setL: (Float) -> Unit, setR: (Float) -> Unit, setT: (Float) -> Unit, setB: (Float) -> Unit,
    edgePx: Float, cornerPx: Float,
) {
    // Grab mode is chosen once in onDragStart and read by every onDrag of the same gesture. An
    // empty mode means the drag began outside any handle, and the whole drag is then ignored
    // without consuming events.
    var mode = ""
    detectDragGestures(
        onDragStart = { s ->
            val x1 = ox + l() * w; val x2 = ox + r() * w; val y1 = oy + t() * h; val y2 = oy + b() * h
            fun near(x: Float, y: Float) = abs(s.x - x) < cornerPx && abs(s.y - y) < cornerPx
            val inX = s.x in x1..x2; val inY = s.y in y1..y2
            mode = when {
                // Corners are tested before edges, so a touch within cornerPx of a corner resizes
                // two sides even if it is also close to an edge.
                near(x1, y1) -> "nw"
                near(x2, y1) -> "ne"
                near(x1, y2) -> "sw"
                near(x2, y2) -> "se"
                // Edge hits also require the touch to fall within the frame's span on the other
                // axis, so a point beyond the ends of a side but outside the corner zones grabs
                // nothing.
                inY && abs(s.x - x1) < edgePx -> "w"
                inY && abs(s.x - x2) < edgePx -> "e"
                inX && abs(s.y - y1) < edgePx -> "n"
                inX && abs(s.y - y2) < edgePx -> "s"
                inX && inY -> "move"
                else -> ""
            }
        },
        onDrag = { change, drag ->
            if (mode.isEmpty()) return@detectDragGestures
            change.consume()
            val dx = drag.x / w; val dy = drag.y / h
            val minW = cornerPx / w; val minH = cornerPx / h
            if (mode == "move") {
                // Move keeps the width and height fixed and clamps the left and top so the
                // opposite sides stay within 1. For example, l=0.7, r=0.9 and dx=0.2 give dw=0.2;
                // nl is clamped to 0.8, so r becomes 1.0.
                val dw = r() - l(); val dh = b() - t()
                val nl = (l() + dx).coerceIn(0f, 1f - dw); setL(nl); setR(nl + dw)
                val nt = (t() + dy).coerceIn(0f, 1f - dh); setT(nt); setB(nt + dh)
            } else {
                // Each side is clamped against the opposite side, with minW or minH (cornerPx as a
                // fraction) kept between them, so the frame never gets thinner than one corner
                // zone. For example, cornerPx=40 on w=400 gives minW=0.1.
                if ('w' in mode) setL((l() + dx).coerceIn(0f, r() - minW))
                if ('e' in mode) setR((r() + dx).coerceIn(l() + minW, 1f))
                if ('n' in mode) setT((t() + dy).coerceIn(0f, b() - minH))
                if ('s' in mode) setB((b() + dy).coerceIn(t() + minH, 1f))
            }
        },
    )
}

/**
 * Рисование по картинке: каждый жест — новый штрих текущего цвета (толстый 0.022 или тонкий 0.009
 * ширины). В режиме подписи касание только задаёт место текста. [bump] перерисовывает холст.
 */
suspend fun PointerInputScope.drawGestures(
    textMode: Boolean,
    ox: Float, w: Float, oy: Float, h: Float,
    textAt: () -> Offset?, setTextAt: (Offset?) -> Unit,
    strokes: SnapshotStateList<DrawStroke>,
    color: () -> Color, thick: () -> Boolean,
    bump: () -> Unit,
) {
    // Maps a pixel point to picture fractions clamped to 0..1, so a drag that runs past the
    // picture sticks to its border.
    fun norm(p: Offset) = Offset(((p.x - ox) / w).coerceIn(0f, 1f), ((p.y - oy) / h).coerceIn(0f, 1f))
    if (textMode) {
        // Only the first tap places the caption. Once textAt is non-null, later taps do nothing
        // until the caller clears it.
        detectTapGestures(onTap = { if (textAt() == null) setTextAt(norm(it)) })
        return
    }
    // Each drag start appends a new stroke in the current colour and width. onDrag then rebuilds
    // the last stroke with one more point and writes it back by index, which the SnapshotStateList
    // records as a change. The lastIndex check skips the update if the list was emptied mid-drag.
    detectDragGestures(
        onDragStart = { p ->
            strokes.add(DrawStroke(color(), if (thick()) 0.022f else 0.009f, listOf(norm(p))))
            bump()
        },
        onDrag = { change, _ ->
            change.consume()
            val i = strokes.lastIndex
            if (i < 0) return@detectDragGestures
            val s = strokes[i]
            strokes[i] = DrawStroke(s.color, s.width, s.points + norm(change.position), s.text)
            bump()
        },
    )
}
