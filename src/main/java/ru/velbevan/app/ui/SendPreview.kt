/*
 * Shows a full-screen preview of the queued photos, videos and files before sending, with send
 * options and per-item editors. Items come from `vm.sendPreview`. Tile buttons only store an item
 * index in one of four editor states. Each editor opens as a separate dialog after the main one
 * and hands its result back to the view model by that index. The crop and draw editors load a
 * bitmap on the IO dispatcher and keep geometry as fractions (0..1) of the fitted image. They save
 * on IO through `Media` and report a `Uri`; a null result closes the editor as if cancelled.
 */
package ru.velbevan.app.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Media
import ru.velbevan.app.PreviewItem

// --- Превью перед отправкой: выбранные фото/видео/файлы.

// Цвета кисти в DrawDialog.
private val PenColors = listOf(
    Color(0xFFFFFFFF), Color(0xFF000000), Color(0xFFFF3B30), Color(0xFFFFCC00),
    Color(0xFF34C759), Color(0xFF0A84FF), Color(0xFFAF52DE),
)

@Composable
fun SendPreviewDialog(vm: AppViewModel) {
    // With no pending preview the composable emits nothing, so the main dialog and every editor
    // disappear together.
    val items = vm.sendPreview ?: return
    // The four option toggles and `sending` use `rememberSaveable`, while the editor indices below
    // use plain `remember`.
    var compress by rememberSaveable { mutableStateOf(true) }
    var asFile by rememberSaveable { mutableStateOf(false) }
    var spoiler by rememberSaveable { mutableStateOf(false) }
    var once by rememberSaveable { mutableStateOf(false) }
    // Stays true from the tap on «Отправить» until `confirmSendSelected` invokes its callback, and
    // meanwhile disables Cancel and every toggle.
    var sending by rememberSaveable { mutableStateOf(false) }
    // Открытый редактор: индекс в items (или null = закрыт).
    var cropIdx by remember { mutableStateOf<Int?>(null) }
    // Only one index is set per tap, but nothing clears the others, so each non-null index shows
    // its own editor.
    var drawIdx by remember { mutableStateOf<Int?>(null) }
    var filterIdx by remember { mutableStateOf<Int?>(null) }
    var trimIdx by remember { mutableStateOf<Int?>(null) }
    // `imageCount` decides whether «Сжать» is shown; `mediaCount` counts every kind except "file"
    // and drives the album title and the spoiler/once toggles.
    val imageCount = items.count { it.kind == "image" }
    val mediaCount = items.count { it.kind != "file" }
    // Examples: a single "video" gives «Отправить видео»; three items with no "file" give
    // «Отправить: 3 — альбомом»; two items where one is a file give «Отправить: 2».
    val title = if (items.size == 1) when (items[0].kind) {
        "image" -> "Отправить фото"; "video" -> "Отправить видео"; else -> "Отправить файл"
    } else if (mediaCount == items.size) "Отправить: ${items.size} — альбомом"
    else "Отправить: ${items.size}"

    // `usePlatformDefaultWidth = false` lets the dialog fill the screen; dismissing it always goes
    // through `closeSendPreview`.
    Dialog(onDismissRequest = { vm.closeSendPreview() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Плитка элемента с кнопками редакторов: фото — фильтр, рисование, обрезка; видео — обрезка по времени.
        val tile: @Composable (Int, Modifier) -> Unit = { i, m ->
            val it = items[i]
            val image = it.kind == "image"
            PreviewTile(it, m,
                onCrop = if (image) ({ cropIdx = i }) else null,
                onEdit = if (image) ({ drawIdx = i }) else null,
                onFilter = if (image) ({ filterIdx = i }) else null,
                onTrim = if (it.kind == "video") ({ trimIdx = i }) else null,
                onRemove = { vm.removeMedia(i, "message") })
        }
        // Layout is header, item area, then the options bar.
        Column(Modifier.fillMaxSize().background(Color(0xFF17212B))) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Disabled while sending so the preview cannot be closed mid-send from this
                // button.
                Text("Отмена", color = C.blue, fontSize = 16.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = !sending) { vm.closeSendPreview() }.padding(8.dp))
                Spacer(Modifier.width(6.dp))
                Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // `weight(1f)` gives the tiles whatever height the header and bar leave.
            Box(Modifier.weight(1f).padding(12.dp), contentAlignment = Alignment.Center) {
                when (items.size) {
                    // Один элемент — во весь экран.
                    1 -> tile(0, Modifier.fillMaxWidth().aspectRatio(0.7f))
                    // Два — рядом.
                    2 -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Both tiles get equal width and the same 0.6 aspect ratio.
                        items.indices.forEach { i -> tile(i, Modifier.weight(1f).aspectRatio(0.6f)) }
                    }
                    // Три и больше — сетка по два в ряд, последний непарный — на всю ширину.
                    else -> Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // `chunked(2)` pairs indices. For 5 items the rows are [0,1], [2,3], [4],
                        // and the lone last tile gets the wide 1.6 ratio.
                        items.indices.chunked(2).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            row.forEach { i -> tile(i, Modifier.weight(1f).aspectRatio(if (row.size == 1) 1.6f else 0.75f)) }
                        } }
                    }
                }
            }
            // Toggles take the remaining width on the left; the send button keeps its natural size
            // on the right.
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Переключатели прокручиваются, чтобы «Отправить» оставалась целой на узком экране.
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Сжатие имеет смысл только для фото.
                if (imageCount > 0) Text(if (compress) "✓ Сжать" else "Сжать",
                    modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = !sending) { compress = !compress }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 13.sp)
                // Обычно ↔ файлом: файлом — оригиналом, без сжатия.
                Text(if (asFile) "⚙ Обычно" else "⚙ Файлом",
                    modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = !sending) { asFile = !asFile }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 13.sp)
                // Фото и видео под спойлером и одноразовые.
                if (mediaCount > 0) Text(if (spoiler) "✓ Спойлер" else "Спойлер",
                    modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = !sending) { spoiler = !spoiler }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 13.sp)
                // Like the spoiler toggle, it is hidden when every item is a file.
                if (mediaCount > 0) Text(if (once) "✓ Один раз" else "Один раз",
                    modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = !sending) { once = !once }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 13.sp)
                // Общий вес; неизвестные размеры считаем как 0.
                val totalSize = items.sumOf { it.size ?: 0L }
                // Items with a null size add 0, so the total can understate the real weight.
                Text(sizeText(totalSize), color = Color(0xFF8EA2B3), fontSize = 12.sp)
                }
                // The label switches to «Отправляю…» while `sending` is true.
                Text(if (sending) "Отправляю…" else "Отправить",
                    modifier = Modifier.clip(RoundedCornerShape(7.dp))
                        .background(C.blue)
                        .clickable(enabled = !sending) {
                            // `sending` is set before the call so a second tap is ignored. The
                            // four flags are passed as they stand: `compress` keeps its value
                            // (default true) even when its toggle is hidden.
                            sending = true; vm.confirmSendSelected(compress, asFile, spoiler, once) { sending = false }
                        }.padding(horizontal = 16.dp, vertical = 6.dp), color = Color.White, fontSize = 14.sp)
            }
        }
    }
    // Редакторы по индексу; если элемента уже нет — просто закрываем.
    filterIdx?.let { i ->
        val it = items.getOrNull(i)
        // The filter result is a new `Uri` that replaces item i in the view model. The index is
        // cleared afterwards so the editor closes.
        if (it == null) filterIdx = null
        else PhotoFilterDialog(it, { filterIdx = null }, { uri -> vm.replacePreviewItem(i, uri); filterIdx = null })
    }
    trimIdx?.let { i ->
        val it = items.getOrNull(i)
        // Trimming does not replace the file. It stores the edit on item i, which the tile later
        // summarises in its corner badge.
        if (it == null) trimIdx = null
        else VideoTrimDialog(it, { trimIdx = null }, { edit -> vm.setPreviewEdit(i, edit); trimIdx = null })
    }
    drawIdx?.let { i ->
        val it = items.getOrNull(i)
        // A drawing result replaces item i with the new image and closes the editor.
        if (it == null) drawIdx = null
        else DrawDialog(it, { drawIdx = null }, { uri -> vm.replacePreviewItem(i, uri); drawIdx = null })
    }
    cropIdx?.let { i ->
        val it = items.getOrNull(i)
        // A crop result replaces item i the same way. A failed save reaches here only as
        // `onCancel`, so the item is left unchanged.
        if (it == null) cropIdx = null
        else CropDialog(it, { cropIdx = null }, { uri -> vm.replacePreviewItem(i, uri); cropIdx = null })
    }
}

/**
 * A null callback hides its button, while remove is always shown. Any kind other than "image"
 * takes the video branch.
 */
@Composable
private fun PreviewTile(item: PreviewItem, modifier: Modifier, onCrop: (() -> Unit)?, onEdit: (() -> Unit)? = null, onFilter: (() -> Unit)? = null, onTrim: (() -> Unit)? = null, onRemove: () -> Unit) {
    // `clip` precedes `background` so both the fill and the content get the rounded corners.
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFF0B111D))) {
        if (item.kind == "image") {
            // The item keeps its URI as a string, so it is parsed for Coil here. `Crop` fills the
            // tile whatever its aspect.
            AsyncImage(model = Uri.parse(item.uri), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Видео — кадр с файла и ▶ поверх.
            VideoFrame(item.uri, Modifier.fillMaxSize())
            // A translucent circle centred over the frame, drawn after it so it sits on top.
            Box(Modifier.align(Alignment.Center).size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
                Text("▶", color = Color.White, fontSize = 16.sp)
            }
            // Example badges: start 2.0 and end 7.5 give the length `fmtSec(5.5)`; no end and
            // start 3.0 give «с » plus the start; start 0 and no end add no time part. Quality 720
            // adds «720p», and parts are joined with « · ».
            item.edit?.let { e ->
                // Сводка настроек: длина обрезки (или начало) + выбранное качество — подпись в углу кадра.
                val parts = listOfNotNull(e.end?.let { fmtSec(it - e.start) } ?: e.start.takeIf { it > 0.0 }?.let { "с ${fmtSec(it)}" }, e.quality?.let { "${it}p" })
                Text(parts.joinToString(" · "), color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomStart).padding(5.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 6.dp, vertical = 1.dp))
            }
        }
        // Кнопки редакторов и ✕ удаления.
        Row(Modifier.align(Alignment.TopEnd).padding(5.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Buttons run left to right: filter, draw, crop, trim, remove. Crop and trim share ✂,
            // but only one of them is non-null for any kind.
            onFilter?.let { RoundButton("◐", it) }
            onEdit?.let { RoundButton("✎", it) }
            onCrop?.let { RoundButton("✂", it) }
            onTrim?.let { RoundButton("✂", it) }
            RoundButton("✕", onRemove)
        }
    }
}

// Кадр видео с файла, загружается в IO при смене uri.
@Composable
private fun VideoFrame(uri: String, modifier: Modifier) {
    // Keyed on `uri`, so a new URI starts from null instead of showing the previous frame.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    // Captured for the loader because it runs off the composition.
    val ctx = LocalContext.current
    // `LaunchedEffect` cancels the previous load when the URI changes. The frame is read on IO and
    // assigned back on the effect's context.
    LaunchedEffect(uri) { bitmap.value = withContext(Dispatchers.IO) { loadVideoFrame(ctx, uri) } }
    // Until a bitmap arrives nothing is drawn, and the tile's dark background shows.
    bitmap.value?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}

/**
 * A 30 dp translucent circle used for every tile action.
 */
@Composable
private fun RoundButton(text: String, onClick: () -> Unit) {
    // `clickable` comes after `clip`, so the touch ripple is round.
    Box(Modifier.size(30.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * Binary units with integer division below 1 MB. Examples: 512 → «512 Б», 5000 → «4 КБ», 3 500 000
 * → «3.3 МБ» (the decimal separator follows the default locale).
 */
private fun sizeText(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> String.format("%.1f МБ", bytes / 1048576.0)
}

/** Обрезка фото: поворот на 90° и рамка кадрирования. Результат отдаётся в [onDone],
 *  кнопки блокируются на время сохранения. */
@Composable
private fun CropDialog(item: PreviewItem, onCancel: () -> Unit, onDone: (Uri) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Исходная картинка, угол поворота и рамка кадрирования в долях показанной картинки (0..1).
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    // Only ever 0, 90, 180 or 270, since each rotation step adds 90 modulo 360.
    var rot by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }                // пока идёт сохранение
    // `cl`, `ct`, `cr` and `cb` are the left, top, right and bottom crop edges, relative to the
    // rotated image as shown. They start at the full frame 0,0,1,1.
    var cl by remember { mutableFloatStateOf(0f) }
    var ct by remember { mutableFloatStateOf(0f) }
    var cr by remember { mutableFloatStateOf(1f) }
    var cb by remember { mutableFloatStateOf(1f) }
    // Starts at zero; the layout callback fills it in, and drawing waits until the width is
    // positive.
    var canvas by remember { mutableStateOf(IntSize.Zero) }        // размер области картинки в px

    // Reloads only when the item URI changes, not on rotation.
    LaunchedEffect(item.uri) { bmp = withContext(Dispatchers.IO) { loadCropBitmap(ctx, item) } }
    // Повёрнутая копия пересчитывается только при смене картинки или угла.
    val rotated = remember(bmp, rot) {
        // While the bitmap is loading the rotated copy is null too, and the spinner shows.
        val b = bmp ?: return@remember null
        if (rot == 0) b else {
            // Android's `Matrix.postRotate` turns clockwise; a 90° or 270° turn swaps width and
            // height in `createBitmap`.
            val m = Matrix().apply { postRotate(rot.toFloat()) }
            // `createBitmap` with the matrix and `filter = true` builds a rotated, filtered copy
            // sized to the turned image.
            Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
        }
    }

    // Dismissing counts as cancel; nothing is saved.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            val img = rotated
            // Captured once per composition so all geometry below uses the same size.
            val cs = canvas
            Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp).onSizeChanged { canvas = it },
                contentAlignment = Alignment.Center) {
                if (img == null) {
                    CircularProgressIndicator(color = Color.White)
                } else if (cs.width > 0) {
                    // Фактический прямоугольник показанной картинки (ContentScale.Fit внутри кадра).
                    val fit = minOf(cs.width.toFloat() / img.width, cs.height.toFloat() / img.height)
                    val sw = img.width * fit; val sh = img.height * fit
                    val left = (cs.width - sw) / 2f; val top = (cs.height - sh) / 2f
                    // Размеры зон захвата краёв/углов в px.
                    val edgePx = with(density) { 36.dp.toPx() }; val cornerPx = with(density) { 48.dp.toPx() }
                    Image(img.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit)
                    // Keyed on image and area size so the handler restarts with fresh
                    // `left/sw/top/sh`. The crop edges go through getter and setter lambdas, so it
                    // sees the current values without restarting.
                    Canvas(Modifier.fillMaxSize().pointerInput(img, cs) {
                        cropGestures(left, sw, top, sh, { cl }, { cr }, { ct }, { cb },
                            { cl = it }, { cr = it }, { ct = it }, { cb = it }, edgePx, cornerPx)
                    }) {
                        // Fractions to pixels. With the example above, cl = 0.1 and cr = 0.9 give
                        // x1 = 100 and x2 = 900.
                        val x1 = left + cl * sw; val x2 = left + cr * sw
                        val y1 = top + ct * sh; val y2 = top + cb * sh
                        val cw = x2 - x1; val ch = y2 - y1
                        val dim = Color.Black.copy(alpha = 0.55f)
                        // Затемняем всё вне рамки.
                        drawRect(dim, Offset(left, top), Size(sw, y1 - top))
                        drawRect(dim, Offset(left, y2), Size(sw, top + sh - y2))
                        drawRect(dim, Offset(left, y1), Size(x1 - left, ch))
                        drawRect(dim, Offset(x2, y1), Size(left + sw - x2, ch))
                        // Сетка третей и рамка.
                        val grid = Color.White.copy(alpha = 0.35f)
                        // i = 1 and 2 place lines at one and two thirds of the crop box.
                        for (i in 1..2) {
                            drawLine(grid, Offset(x1 + cw * i / 3, y1), Offset(x1 + cw * i / 3, y2), strokeWidth = 1f)
                            drawLine(grid, Offset(x1, y1 + ch * i / 3), Offset(x2, y1 + ch * i / 3), strokeWidth = 1f)
                        }
                        drawRect(Color.White, Offset(x1, y1), Size(cw, ch), style = Stroke(width = 2.dp.toPx()))
                        // Уголки-скобки.
                        val arm = 18.dp.toPx(); val st = 4.dp.toPx()
                        // Each triple holds a corner and the signs that point its two arms inward
                        // along the frame edges.
                        for (c in listOf(Triple(x1, y1, 1f to 1f), Triple(x2, y1, -1f to 1f),
                            Triple(x1, y2, 1f to -1f), Triple(x2, y2, -1f to -1f))) {
                            val (cx, cy, d) = c
                            drawLine(Color.White, Offset(cx, cy), Offset(cx + d.first * arm, cy), strokeWidth = st)
                            drawLine(Color.White, Offset(cx, cy), Offset(cx, cy + d.second * arm), strokeWidth = st)
                        }
                    }
                } else { /* ждём размер области */ }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                BarButton("Отмена", Color.White, onCancel)
                // Rotating resets the frame because the fractions refer to the rotated
                // orientation. Four taps bring `rot` back to 0.
                BarButton("⟳ Повернуть", Color.White) { rot = (rot + 90) % 360; cl = 0f; ct = 0f; cr = 1f; cb = 1f }
                BarButton("Сбросить", Color.White) { rot = 0; cl = 0f; ct = 0f; cr = 1f; cb = 1f }
                // The label shows «…» while saving, and `busy` makes further taps return early.
                BarButton(if (busy) "…" else "Готово", C.blue) {
                    if (busy) return@BarButton
                    busy = true
                    scope.launch {
                        val path = withContext(Dispatchers.IO) {
                            // Receives the original item plus the angle and fractions, so rotation
                            // and crop are applied to the saved image by `Media.cropImage`.
                            Media.cropImage(ctx, item, rot, cl, ct, cr, cb)
                        }
                        // A null path is handled like Cancel.
                        if (path != null) onDone(path) else onCancel()
                        busy = false
                    }
                }
            }
        }
    }
}

/**
 * Shared text button for the editor bars; it has no disabled state, so callers guard their own
 * busy flags.
 */
@Composable
private fun BarButton(text: String, color: Color, onClick: () -> Unit) {
    Text(text, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** Рисование на фото: кисть тонкая/толстая, цвета из PenColors, подписи Aa.
 *  «Готово» запекает штрихи и подписи в картинку через Media.drawOnImage. */
@Composable
private fun DrawDialog(item: PreviewItem, onCancel: () -> Unit, onDone: (Uri) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The initial colour is the third entry of `PenColors`.
    var color by remember { mutableStateOf(PenColors[2]) }
    var thick by remember { mutableStateOf(false) }
    var textMode by remember { mutableStateOf(false) }
    // Точка для новой подписи; пока задана — открыт ввод текста.
    var textAt by remember { mutableStateOf<Offset?>(null) }
    // Strokes keep their points and width as fractions of the fitted image, so they survive a
    // change of area size. A stroke with `text` is a label anchored at its first point.
    val strokes = remember { mutableStateListOf<DrawStroke>() }
    // Bumped after every change to `strokes`, so the canvas draws again.
    var tick by remember { mutableIntStateOf(0) }                  // счётчик перерисовки холста
    var canvas by remember { mutableStateOf(IntSize.Zero) }

    LaunchedEffect(item.uri) { bmp = withContext(Dispatchers.IO) { loadDrawBitmap(ctx, item) } }

    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(12.dp).onSizeChanged { canvas = it },
                contentAlignment = Alignment.Center) {
                val img = bmp
                val cs = canvas
                if (img == null) {
                    CircularProgressIndicator(color = Color.White)
                } else if (cs.width > 0) {
                    // Same fit rectangle as in the crop editor, so fractions map onto the visible
                    // image.
                    val fit = minOf(cs.width.toFloat() / img.width, cs.height.toFloat() / img.height)
                    val sw = img.width * fit; val sh = img.height * fit
                    val left = (cs.width - sw) / 2f; val top = (cs.height - sh) / 2f
                    // Картинка под холстом со штрихами.
                    Image(img.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit)
                    // `textMode` is passed by value, so it is a key and toggling it restarts the
                    // handler. Colour, thickness and `textAt` go through lambdas and are always
                    // current.
                    Canvas(Modifier.fillMaxSize().pointerInput(img, cs, textMode) {
                        drawGestures(textMode, left, sw, top, sh, { textAt }, { textAt = it }, strokes, { color }, { thick }, { tick++ })
                    }) {
                        // Reading `tick` in the draw block ties the canvas redraw to its changes.
                        tick                                       // чтение заставляет холст перерисоваться
                        // Штрихи и подписи хранятся в долях кадра и проецируются на картинку.
                        for (s in strokes) {
                            val text = s.text
                            if (text != null) {
                                // Width times `sw` gives the label size in screen pixels, so it
                                // scales with the image. Example: 0.075 × 800 = 60 px.
                                Media.drawLabel(drawContext.canvas.nativeCanvas, text, left + s.points[0].x * sw, top + s.points[0].y * sh, s.width * sw, s.color)
                                continue
                            }
                            val path = Path()
                            // The first point starts the path and each later point extends it with
                            // a straight segment.
                            s.points.forEachIndexed { i, p -> val x = left + p.x * sw; val y = top + p.y * sh
                                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
                            // Одиночная точка рисуется кружком, остальное — линией.
                            if (s.points.size == 1) drawCircle(s.color, s.width * sw / 2f, Offset(left + s.points[0].x * sw, top + s.points[0].y * sh))
                            else drawPath(path, s.color, style = Stroke(width = s.width * sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        }
                    }
                } else { /* ждём размер области */ }
            }
            // Ряд инструментов: цвета, толстое↔тонкое, Aa.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The selected swatch is drawn larger with a solid white border; the others get a
                // faint one.
                for (c in PenColors) {
                    val sel = c == color
                    Box(Modifier.size(if (sel) 30.dp else 24.dp).clip(CircleShape).background(c)
                        .border(2.dp, if (sel) Color.White else Color.White.copy(alpha = 0.3f), CircleShape)
                        .clickable { color = c })
                }
                Spacer(Modifier.weight(1f))
                BarButton(if (thick) "● толсто" else "• тонко", Color.White) { thick = !thick }
                BarButton("Aa", if (textMode) C.blue else Color.White) { textMode = !textMode }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                BarButton("Отмена", Color.White, onCancel)
                // Removes the most recent stroke or label and bumps `tick` so it disappears at
                // once.
                BarButton("↶ Отменить", Color.White) { if (strokes.isNotEmpty()) { strokes.removeAt(strokes.lastIndex); tick++ } }
                BarButton(if (busy) "…" else "Готово", C.blue) {
                    if (busy) return@BarButton
                    // With nothing drawn the editor closes without writing a new image.
                    if (strokes.isEmpty()) { onCancel(); return@BarButton }
                    busy = true
                    // Copies each stroke into `Media.Mark`, with `toList` copying the points,
                    // before the IO save starts.
                    val marks = strokes.map { Media.Mark(it.color, it.width, it.points.toList(), it.text) }
                    scope.launch {
                        val path = withContext(Dispatchers.IO) { Media.drawOnImage(ctx, item, marks) }
                        if (path != null) onDone(path) else onCancel()
                        busy = false
                    }
                }
            }
        }
        // Диалог ввода текста подписи.
        textAt?.let { at ->
            var t by remember(at) { mutableStateOf("") }
            // `remember(at)` gives each new tap point an empty field. Confirming trims the text
            // and drops it if blank; otherwise it adds a label stroke at that point with width
            // 0.075 and the current colour.
            AlertDialog(onDismissRequest = { textAt = null },
                confirmButton = {
                    TextButton(onClick = {
                        val s = t.trim()
                        if (s.isNotEmpty()) { strokes.add(DrawStroke(color, 0.075f, listOf(at), s)); tick++ }
                        textAt = null
                    }) { Text("Добавить") } },
                dismissButton = { TextButton({ textAt = null }) { Text("Отмена") } },
                title = { Text("Надпись на кадре") },
                text = { OutlinedTextField(t, { t = it }, singleLine = true,
                    label = { Text("Текст") }) })
        }
    }
}
