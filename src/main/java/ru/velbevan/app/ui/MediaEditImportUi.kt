/*
 * Editing tools for attachments before sending, plus helpers for showing message text and
 * importing a chat. `VideoTrimDialog` reads the video's metadata off the main thread, then returns
 * a trim range and a quality as a `VideoEdit`, or null when nothing changed. `PhotoFilterDialog`
 * loads a bitmap and previews four colour adjustments live. Both the preview and
 * `saveFilteredPhoto` build their filter from `matrixOf`, so the JPEG written to the cache looks
 * like the preview. `withCustomEmoji` replaces emoji tokens in styled text with inline images
 * keyed by ref, `importedDate` reformats ISO timestamps, and `ImportChatDialog` passes a picked
 * file to `importChat`.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix as ComposeColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.EmojiRef
import ru.velbevan.app.GroupMember
import ru.velbevan.app.Media
import ru.velbevan.app.readVideoMeta
import ru.velbevan.app.PreviewItem
import ru.velbevan.app.R
import ru.velbevan.app.VideoEdit

/**
 * A preset chip is highlighted only when the current value equals that preset exactly. Moving any
 * slider even slightly therefore clears the highlight. "Обычный" is the default value, which is
 * also the value that makes OK behave like cancel.
 */
private val Presets = listOf(
    "Обычный" to Fx(),
    "Ярче" to Fx(brightness = 25f, contrast = 1.05f),
    "Контраст" to Fx(contrast = 1.3f, saturation = 1.1f),
    "Сочный" to Fx(contrast = 1.1f, saturation = 1.5f),
    "Тёплый" to Fx(warmth = 25f, saturation = 1.1f),
    "Холодный" to Fx(warmth = -25f),
    "Ч/б" to Fx(saturation = 0f, contrast = 1.15f),
    "Винтаж" to Fx(saturation = 0.7f, contrast = 0.9f, warmth = 35f, brightness = 10f),
)

/** Seconds as m:ss, negative values clamped to zero. */
fun fmtSec(s: Double): String {
    // toInt truncates, so 125.7 is shown as "2:05". Minutes are not wrapped into hours: 3700 s is
    // shown as "61:40".
    val t = s.coerceAtLeast(0.0).toInt()
    return "%d:%02d".format(t / 60, t % 60)
}

/** Trim range and target quality for a picked video; onDone gets null
 *  when nothing was changed. */
@Composable
fun VideoTrimDialog(item: PreviewItem, onCancel: () -> Unit, onDone: (VideoEdit?) -> Unit) {
    val ctx = LocalContext.current
    // A null duration means the metadata read has not finished, and it drives the spinner below.
    // `thumb` stays null when the metadata holds no thumbnail bytes.
    var duration by remember { mutableStateOf<Double?>(null) }
    var thumb by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on the item's URI, so showing a different item reruns the read, while recomposing with
    // the same item does not.
    LaunchedEffect(item.uri) {
        val m = withContext(Dispatchers.IO) { readVideoMeta(ctx.applicationContext as android.app.Application, Uri.parse(item.uri)) }
        // A missing duration becomes 0.0 rather than staying null. That stops the spinner, and
        // because 0.0 fails the d > 0.5 check, no trim slider is shown.
        duration = m.duration ?: 0.0
        // decodeByteArray returns null for bytes it cannot decode, in which case no thumbnail is
        // shown.
        thumb = m.thumb?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    val d = duration
    // Keyed on d, so the range is rebuilt once the duration arrives. Before that, with no saved
    // end, it is 0..0. A saved edit with start 2 and no end on a 30 s clip starts as 2..30.
    var range by remember(d) {
        mutableStateOf((item.edit?.start ?: 0.0).toFloat()..(item.edit?.end ?: d ?: 0.0).toFloat())
    }
    // Starts from the saved edit, so reopening the dialog shows the previous choice.
    var quality by remember { mutableStateOf(item.edit?.quality) }
    // For example, with total 30 s and range 0.03..29.98 and no quality picked, start becomes 0,
    // end becomes null, and onDone receives null. If total is 0, end is always null.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = {
                val total = d ?: 0.0
                // Cuts within 0.05 s of either end count as untrimmed.
                val start = range.start.toDouble().takeIf { it > 0.05 } ?: 0.0
                val end = range.endInclusive.toDouble().takeIf { total > 0.0 && it < total - 0.05 }
                onDone(if (start > 0.0 || end != null || quality != null) VideoEdit(start, end, quality) else null)
            }) { Text(stringResource(R.string.ok), color = C.accentText) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel), color = C.text) } },
        title = { Text(stringResource(R.string.video_trim_title), color = C.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The thumbnail appears as soon as it is decoded, whatever the duration turns out
                // to be. It fits within 200 dp of height without cropping.
                thumb?.let {
                    Image(
                        it.asImageBitmap(), null,
                        Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
                // Videos of 0.5 s or less, and videos whose duration could not be read (it falls
                // to 0.0), get only the quality row and no trim controls.
                if (d == null) {
                    CircularProgressIndicator(color = C.accent)
                } else if (d > 0.5) {
                    // Shows the start, the end and the kept length. For a range of 2..30 it reads
                    // "0:02 — 0:30 · 0:28".
                    Text(
                        "Обрезать: " + fmtSec(range.start.toDouble()) + " — " +
                            fmtSec(range.endInclusive.toDouble()) + " · " +
                            fmtSec((range.endInclusive - range.start).toDouble()),
                        modifier = Modifier.padding(top = 10.dp),
                        color = C.text, fontSize = 14.sp,
                    )
                    // Changes that would leave less than 0.5 s between the handles are ignored, so
                    // the kept part is never shorter than 0.5 s. For example, on a 10 s clip with
                    // the end at 10, dragging the start to 9.7 does nothing.
                    RangeSlider(
                        range,
                        { r -> if (r.endInclusive - r.start >= 0.5f) range = r },
                        valueRange = 0f..d.toFloat(),
                    )
                }
                Text(
                    "Качество",
                    modifier = Modifier.padding(top = 6.dp),
                    color = C.muted, fontSize = 13.sp,
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A null quality means the original is kept. Together with an untrimmed range,
                    // it makes OK return null.
                    listOf(
                        null to "Как снято",
                        "1080" to "1080p",
                        "720" to "720p",
                        "480" to "480p",
                        "360" to "360p",
                    ).forEach { (value, label) ->
                        val sel = quality == value
                        // Selection is plain equality, so a null quality highlights "Как снято"
                        // and a saved quality highlights its own chip when the dialog reopens.
                        Text(
                            label, color = if (sel) C.accentText else C.text,
                            fontSize = 13.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (sel) C.segmentSel else C.field)
                                .clickable { quality = value }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
                // This note is the only place here that mentions processing. The dialog itself
                // only records the choice in `VideoEdit`.
                Text(
                    "Обрезку и сжатие сделает сервер после загрузки — большое видео обрабатывается до нескольких минут.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = C.muted, fontSize = 12.sp,
                )
            }
        },
        containerColor = C.card,
    )
}

/**
 * Color matrix for [Fx]: saturation first, then contrast around mid-grey
 * (offset 128*(1-c)) plus brightness. Warmth shifts R/B in opposite
 * directions (red += warmth, blue -= warmth).
 */
private fun matrixOf(f: Fx): FloatArray {
    // A new Android `ColorMatrix` is the identity. `setSaturation` replaces it with a saturation
    // matrix, where 0 gives greyscale and 1 leaves colours as they are.
    val m = ColorMatrix()
    m.setSaturation(f.saturation)
    val c = f.contrast
    // Contrast pivots on mid-grey, so at zero brightness 128 maps to itself. For example, c = 1.3
    // gives off = 128 × (1 − 1.3) = −38.4, and 1.3 × 128 − 38.4 = 128. Brightness is folded into
    // the same offset.
    val off = 128f * (1f - c) + f.brightness
    // The rows are R, G, B and A, and the fifth column is an offset in 0..255 channel units. Alpha
    // passes through unchanged. With contrast 1 and brightness 0, a warmth of 25 adds 25 to red
    // and takes 25 from blue.
    val contrast = ColorMatrix(
        floatArrayOf(
            c, 0f, 0f, 0f, off + f.warmth,
            0f, c, 0f, 0f, off,
            0f, 0f, c, 0f, off - f.warmth,
            0f, 0f, 0f, 1f, 0f,
        ),
    )
    // postConcat applies the contrast, brightness and warmth matrix after saturation. Swapping the
    // order would change the result whenever both are set, for example with the "Ч/б" preset.
    m.postConcat(contrast)
    // `array` is the 20-value row-major form. Both the Android paint filter and the Compose
    // `ColorMatrix` accept that form, so the preview and the saved file use the same numbers.
    return m.array
}

/** Сохраняет фото с фильтром [fx] в кэш и отдаёт его адрес в [onDone]; [setSaving] снимает флаг. */
private suspend fun saveFilteredPhoto(ctx: Context, src: Bitmap, fx: Fx, onDone: (Uri) -> Unit, setSaving: (Boolean) -> Unit) {
    // An exception while drawing, creating the folder or writing becomes null through
    // `runCatching`. A failed save then only clears the saving flag, and `onDone` is not called.
    val uri = withContext(Dispatchers.IO) {
        runCatching {
            // The filter is drawn into a new ARGB_8888 bitmap of the same size, so the source
            // bitmap used by the preview is left unchanged.
            val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(out).drawBitmap(src, 0f, 0f,
                android.graphics.Paint().apply { colorFilter = android.graphics.ColorMatrixColorFilter(matrixOf(fx)) })
            // Each save gets a timestamped name inside a "media" folder in the app cache, and
            // `mkdirs` creates that folder when it is missing.
            val f = java.io.File(java.io.File(ctx.cacheDir, "media").apply { mkdirs() }, "filter_${System.currentTimeMillis()}.jpg")
            // Written as JPEG at quality 92. `use` closes the stream even if `compress` throws.
            f.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            Uri.fromFile(f)
        }.getOrNull()
    }
    // Runs after `withContext` returns, back on the caller's dispatcher, whether the save worked
    // or not.
    setSaving(false)
    if (uri != null) onDone(uri)
}

/** Photo preview with live adjustment sliders; on save the filtered photo
 *  is handed back through onDone. */
@Composable
fun PhotoFilterDialog(item: PreviewItem, onCancel: () -> Unit, onDone: (Uri) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(item.uri) {
        // The saved photo is drawn from this loaded bitmap and not from the original file, so its
        // size is whatever `Media.loadBitmap` returns when given 1600.
        bmp = withContext(Dispatchers.IO) { Media.loadBitmap(ctx, Uri.parse(item.uri), 1600) }
    }
    // Starts at the default value, which equals the "Обычный" preset, so that chip is highlighted
    // on open.
    var fx by remember { mutableStateOf(Fx()) }
    var saving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onClick@{
                    // bmp is null while the photo is still loading. The button is disabled in that
                    // state too.
                    val src = bmp ?: return@onClick
                    // When fx still equals a fresh Fx(), OK behaves like cancel: nothing is saved
                    // and onDone is not called.
                    if (fx == Fx()) { onCancel(); return@onClick }
                    // Disables OK so a second tap cannot start another save. saveFilteredPhoto
                    // receives a setter it can use to clear the flag.
                    saving = true
                    // The scope comes from `rememberCoroutineScope`, so a save still running when
                    // the dialog leaves composition is cancelled with it.
                    scope.launch { saveFilteredPhoto(ctx, src, fx, onDone) { saving = it } }
                },
                enabled = bmp != null && !saving,
            ) { Text(stringResource(R.string.ok), color = C.accentText) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel), color = C.text) } },
        title = { Text(stringResource(R.string.filter_title), color = C.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val img = bmp
                if (img == null) {
                    CircularProgressIndicator(color = C.accent)
                } else {
                    // The preview applies `matrixOf` through a Compose colour filter on every
                    // change of `fx`, without touching the bitmap. Only `saveFilteredPhoto` bakes
                    // the filter into pixels.
                    Image(
                        img.asImageBitmap(), null,
                        Modifier.fillMaxWidth().heightIn(max = 260.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.colorMatrix(ComposeColorMatrix(matrixOf(fx))),
                    )
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Presets.forEach { (name, preset) ->
                        val sel = fx == preset
                        Text(
                            name, color = if (sel) C.accentText else C.text,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (sel) C.segmentSel else C.field)
                                .clickable { fx = preset }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
                // A local composable used only by the four rows below. Its fixed 104 dp label
                // column keeps the sliders lined up.
                @Composable
                fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label, color = C.text, fontSize = 13.sp, modifier = Modifier.width(104.dp))
                        Slider(value, onChange, valueRange = range, modifier = Modifier.weight(1f))
                    }
                }
                // Every preset value lies within these slider ranges, so selecting a preset never
                // puts a slider out of range.
                SliderRow("Яркость", fx.brightness, -60f..60f) { fx = fx.copy(brightness = it) }
                // Contrast 1 is neutral and lies inside 0.5..1.6. Saturation 1 is neutral in the
                // next row's 0..2.
                SliderRow("Контраст", fx.contrast, 0.5f..1.6f) { fx = fx.copy(contrast = it) }
                SliderRow("Насыщенность", fx.saturation, 0f..2f) { fx = fx.copy(saturation = it) }
                SliderRow("Тепло", fx.warmth, -40f..40f) { fx = fx.copy(warmth = it) }
            }
        },
        containerColor = C.card,
    )
}

/** Custom emoji in message text arrive as `[[e:pack/id]]` tokens. Swap
 *  each for an inline sticker image (≈1.4em) and return Compose's
 *  inline-content map, leaving the rest of the styled text intact. */
fun withCustomEmoji(
    text: AnnotatedString,
    refs: Map<String, EmojiRef>,
): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    // Holds one entry per distinct emoji id. The caller passes it to `Text` as its inline content
    // alongside the rebuilt string.
    val map = HashMap<String, InlineTextContent>()
    val b = AnnotatedString.Builder()
    var i = 0
    // Tokens are handled left to right, and `i` always marks the first character of the source not
    // yet copied into the builder.
    for (m in EmoToken.findAll(text.text)) {
        // subSequence of an AnnotatedString keeps the styles covering the copied slice, which is
        // what leaves the surrounding formatting intact.
        b.append(text.subSequence(i, m.range.first))
        val ref = m.groupValues[1]
        val em = refs[ref]
        if (em != null) {
            val id = "emo:$ref"
            // The token's place in the text is taken by an inline-content span carrying "🙂" as its
            // alternate text, and that span is tied to `id` in the map.
            b.appendInlineContent(id, "🙂")
            // Repeated tokens for the same ref reuse one id, so the map holds one entry per
            // distinct emoji.
            if (id !in map) {
                // A 1.4 em square scales with the surrounding font size and is centred on the line
                // of text.
                val px = Placeholder(1.4.em, 1.4.em, PlaceholderVerticalAlign.TextCenter)
                map[id] = InlineTextContent(px) {
                    // The ref string doubles as the image's content description. The image is
                    // loaded from the URL produced by `stickerModel`.
                    AsyncImage(stickerModel(em.url), ref, Modifier.fillMaxSize())
                }
            }
        } else {
            b.append("🙂") // unknown pack/id: graceful emoji fallback
        }
        // m.range.last is inclusive, hence the +1 to resume right after the closing brackets.
        i = m.range.last + 1
    }
    // Copies the tail after the last token. When no token matched, this copies the whole text and
    // the map is empty.
    b.append(text.subSequence(i, text.length))
    return b.toAnnotatedString() to map
}

/**
 * Only lowercase ASCII letters, digits and underscores are accepted, with exactly one slash.
 * Tokens in any other shape stay in the text as written.
 */
private val EmoToken = Regex("""\[\[e:([a-z0-9_]+/[a-z0-9_]+)]]""")

/**
 * take(19) keeps only the "yyyy-MM-ddTHH:mm:ss" part, which drops fractional seconds and any
 * offset. Anything that still fails to parse, such as a date-only string, is returned unchanged.
 */
fun importedDate(iso: String): String = runCatching {
    // The result uses Russian month abbreviations and a 24-hour clock. Because only the first 19
    // characters are parsed, any offset is dropped, not converted.
    LocalDateTime.parse(iso.take(19))
        .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("ru")))
}.getOrDefault(iso)

/* --- Chat import ----------------------------------------------------- */

/** Pick an exported chat file and import it into the chat. */
@Composable
fun ImportChatDialog(vm: AppViewModel, chatId: Int, onDismiss: () -> Unit) {
    // The dialog closes before the import starts. A cancelled picker returns null and only closes
    // it.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> onDismiss(); if (uri != null) vm.importChat(chatId, uri) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { pick.launch("*/*") }) { Text(stringResource(R.string.chat_import_pick), color = C.accentText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = C.text) } },
        title = { Text(stringResource(R.string.chat_import), color = C.text) },
        text = { Text(stringResource(R.string.chat_import_desc), color = C.text) },
        containerColor = C.card,
    )
}
