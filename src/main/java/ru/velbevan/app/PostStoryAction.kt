/*
 * Publishes a story from the picked uri. A video is compressed when possible and uploaded from a
 * file. A photo is read into JPEG bytes. Both go to postStory with a progress callback. On
 * success, the draft is cleared, stories are reloaded and a toast is shown. An ApiException
 * message is toasted instead. storyPosting is reset to false whatever happens.
 */
package ru.velbevan.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// Публикация истории: загрузка медиа с прогрессом, затем обновление списка историй.
class PostStoryAction(
    private val isVideo: Boolean,
    private val uri: Uri,
    private val viewModel: AppViewModel,
    private val ctx: Application,
    private val caption: String,
    private val close: Boolean,
) {
    suspend fun run() {
        try {
            // The upload may report from a background thread, so each update is posted to Main. A
            // total of zero or less is skipped.
            val progress: (Long, Long) -> Unit = { done, total ->
                if (total > 0) viewModel.viewModelScope.launch(Dispatchers.Main) { viewModel.reportStoryProgress(done, total) }
            }
            if (isVideo) {
                val meta0 = withContext(Dispatchers.IO) { readVideoMeta(ctx, uri) }
                // Any compressor failure becomes null, and its progress callback is ignored.
                val comp = runCatching { VideoCompressor.compress(ctx, uri, meta0) {} }.getOrNull()
                // при неудачном или пустом сжатии загружается исходное видео
                val fileUri = if (comp != null && comp.length() > 0) Uri.fromFile(comp) else uri
                // The compressed file's metadata is re-read, but the original's thumbnail is kept
                // and its duration is used as a fallback.
                val meta = if (fileUri !== uri) {
                    val m = withContext(Dispatchers.IO) { readVideoMeta(ctx, fileUri) }
                    VideoMeta(m.duration ?: meta0.duration, m.width, m.height, meta0.thumb)
                } else meta0
                val size = withContext(Dispatchers.IO) { readSize(ctx, fileUri) }
                val body = UriBody(ctx, fileUri, "video/mp4", size)
                viewModel.api.postStory("story.mp4", body, meta, caption, close, progress)
            } else {
                // Null bytes become an ApiException with code 0, so the catch below toasts the
                // message.
                val bytes = withContext(Dispatchers.IO) { postStoryBytes(ctx, uri) }
                    ?: throw ApiException(0, "Не удалось прочитать фото")
                val rb = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
                viewModel.api.postStory("story.jpg", rb, null, caption, close, progress)
            }
            // This is reached only if postStory returned without throwing.
            viewModel.storyDraft = null
            viewModel.loadStories()
            viewModel.toast("История опубликована на 24 часа")
        } catch (e: ApiException) { viewModel.toast(e.message) }
        finally { viewModel.storyPosting = false }
    }
}
