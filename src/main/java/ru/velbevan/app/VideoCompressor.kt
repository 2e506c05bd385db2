/*
 * Shrinks a video so that its shorter side becomes 720 px, re-encodes it as H.264 video with AAC
 * audio, and writes an mp4 into a media folder under the app cache. It returns that file, or null
 * when no export is needed or the export fails. compress first works out the target size from the
 * metadata. It then wraps the callback-based Transformer in a coroutine on the main thread:
 * listener callbacks resume it, and a main-looper runnable polls progress every 300 ms. Cancelling
 * the coroutine stops the polling, cancels the export and deletes the output.
 */
package ru.velbevan.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Сжатие видео в .mp4 (H.264/AAC) через media3 Transformer с уменьшением
 * короткой стороны до 720. При ошибке отдаём null.
 */
object VideoCompressor {

    /**
     * Возвращает сжатый файл или null, если сжимать не нужно (уже маленькое
     * разрешение или оно неизвестно) либо сжатие не удалось. [onProgress] — 0..1.
     */
    suspend fun compress(
        context: Context,
        uri: Uri,
        meta: VideoMeta,
        onProgress: (Float) -> Unit,
    ): File? {
        // If the width or height is unknown, null is returned before any file or directory is
        // touched.
        val w = meta.width ?: return null
        val h = meta.height ?: return null
        // Короткая сторона (для портретного видео это ширина) больше 720 → сжимаем.
        val shortSide = minOf(w, h)
        // When the shorter side is already 720 or less, null is returned so the caller keeps the
        // original.
        if (shortSide <= 720) return null

        val scale = 720f / shortSide
        // Both sides get the same factor and are then rounded down to an even number. For example,
        // 1000x1455 gives a scale of 0.72, so 720 and 1047.6, which becomes 720x1046.
        val outW = (w * scale).toInt() / 2 * 2
        val outH = (h * scale).toInt() / 2 * 2

        val dir = File(context.cacheDir, "media").apply { mkdirs() }
        val out = File(dir, "v_${System.currentTimeMillis()}.mp4")

        // The Transformer is built, started and polled on the main thread, so its listener
        // callbacks and the Handler share the main looper.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val item = EditedMediaItem.Builder(MediaItem.fromUri(uri))
                    .setEffects(
                        Effects(
                            emptyList(),
                            listOf(Presentation.createForWidthAndHeight(outW, outH, Presentation.LAYOUT_SCALE_TO_FIT)),
                        ),
                    )
                    .build()

                val transformer = Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            // The isActive checks let only the first outcome resume the coroutine:
                            // completion, error, start failure or cancellation.
                            if (cont.isActive) cont.resume(out) { }
                        }
                        override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
                            // The partial output is removed before null is handed back.
                            out.delete()
                            if (cont.isActive) cont.resume(null) { }
                        }
                    })
                    .build()

                // An exception thrown synchronously by start also ends the call with null.
                runCatching { transformer.start(item, out.absolutePath) }
                    .onFailure { if (cont.isActive) cont.resume(null) { } }

                // Опрос прогресса каждые 300 мс на главном потоке.
                val handler = Handler(Looper.getMainLooper())
                val holder = ProgressHolder()
                val tick = object : Runnable {
                    override fun run() {
                        if (!cont.isActive) return
                        // holder.progress is a percentage, so 45 is reported as 0.45. Ticks where
                        // progress is unavailable report nothing.
                        if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            onProgress((holder.progress / 100f))
                        }
                        // The runnable reposts itself until the check at its top finds the
                        // continuation no longer active.
                        handler.postDelayed(this, 300)
                    }
                }
                handler.post(tick)

                // If the caller cancels, the pending tick is dropped, the export is cancelled and
                // the output file is deleted.
                cont.invokeOnCancellation {
                    handler.removeCallbacks(tick)
                    runCatching { transformer.cancel() }
                    out.delete()
                }
            }
        }
    }
}
