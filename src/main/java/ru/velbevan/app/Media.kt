package ru.velbevan.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** Выбранные фото и видео: картинки, кадрирование, рисование, метаданные видео. */
object Media {
    /** Штрих или подпись на фото; координаты и толщина — доли ширины/высоты картинки. */
    class Mark(val color: Color, val width: Float, val points: List<Offset>, val text: String?)

    /** Картинка с учётом поворота из EXIF; большая сторона не больше [maxSide]. */
    fun loadBitmap(ctx: Context, uri: Uri, maxSide: Int): Bitmap {
        val cr = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val raw = cr.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Не удалось прочитать картинку")
        val degrees = runCatching { cr.openInputStream(uri)!!.use { ExifInterface(it).rotationDegrees } }.getOrDefault(0)
        val scale = minOf(1f, maxSide.toFloat() / max(raw.width, raw.height))
        if (degrees == 0 && scale == 1f) return raw
        val m = Matrix().apply { postScale(scale, scale); postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
    }

    /** Поворот на [rot] градусов и вырезка рамки (доли 0..1 повёрнутой картинки). */
    fun cropImage(ctx: Context, item: PreviewItem, rot: Int, l: Float, t: Float, r: Float, b: Float): Uri? = runCatching {
        var bmp = loadBitmap(ctx, Uri.parse(item.uri), 2560)
        if (rot % 360 != 0) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
        val x = (l * bmp.width).roundToInt().coerceIn(0, bmp.width - 1)
        val y = (t * bmp.height).roundToInt().coerceIn(0, bmp.height - 1)
        val w = ((r - l) * bmp.width).roundToInt().coerceIn(1, bmp.width - x)
        val h = ((b - t) * bmp.height).roundToInt().coerceIn(1, bmp.height - y)
        save(ctx, Bitmap.createBitmap(bmp, x, y, w, h), "crop")
    }.getOrNull()

    /** Запекает штрихи и подписи [marks] в картинку. */
    fun drawOnImage(ctx: Context, item: PreviewItem, marks: List<Mark>): Uri? = runCatching {
        val bmp = loadBitmap(ctx, Uri.parse(item.uri), 2560).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
        for (m in marks) {
            val p0 = m.points.firstOrNull() ?: continue
            if (m.text != null) { drawLabel(canvas, m.text, p0.x * w, p0.y * h, m.width * w, m.color); continue }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = m.color.toArgb(); strokeWidth = m.width * w
                style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            }
            if (m.points.size == 1) {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(p0.x * w, p0.y * h, m.width * w / 2f, paint)
            } else {
                val path = android.graphics.Path()
                m.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x * w, p.y * h) else path.lineTo(p.x * w, p.y * h) }
                canvas.drawPath(path, paint)
            }
        }
        save(ctx, bmp, "draw")
    }.getOrNull()

    /** Подпись размером [size] px с тёмной обводкой; (x, y) — левый верхний угол. */
    fun drawLabel(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Color) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; isFakeBoldText = true }
        val baseline = y - paint.ascent()
        paint.style = Paint.Style.STROKE; paint.strokeWidth = size / 8f; paint.color = android.graphics.Color.argb(160, 0, 0, 0)
        canvas.drawText(text, x, baseline, paint)
        paint.style = Paint.Style.FILL; paint.color = color.toArgb()
        canvas.drawText(text, x, baseline, paint)
    }

    /** Длительность, размер кадра с учётом поворота и превью-кадр (JPEG) видео. */
    fun videoMeta(ctx: Context, uri: Uri): VideoMeta {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(ctx, uri)
            fun num(key: Int) = r.extractMetadata(key)?.toIntOrNull()
            val rotation = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0
            var w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            var h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            if (rotation % 180 != 0) { val t = w; w = h; h = t }
            val thumb = r.getFrameAtTime(0)?.let { f ->
                val s = minOf(1f, 320f / max(f.width, f.height))
                val small = Bitmap.createScaledBitmap(f, max(1, (f.width * s).roundToInt()), max(1, (f.height * s).roundToInt()), true)
                ByteArrayOutputStream().use { out -> small.compress(Bitmap.CompressFormat.JPEG, 80, out); out.toByteArray() }
            }
            val duration = num(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let { it / 1000.0 }
            return VideoMeta(duration, w, h, thumb)
        } finally {
            r.release()
        }
    }

    private fun save(ctx: Context, bmp: Bitmap, prefix: String): Uri {
        val dir = File(ctx.cacheDir, "media").apply { mkdirs() }
        val f = File(dir, "${prefix}_${System.currentTimeMillis()}.jpg")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return Uri.fromFile(f)
    }
}
