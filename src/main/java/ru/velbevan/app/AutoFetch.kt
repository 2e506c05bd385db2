package ru.velbevan.app

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Автозагрузка входящего вложения по типу сети и лимитам AutoDl; скачанное фото или видео — в галерею, если включено для этого типа чата. */
fun AppViewModel.autoFetch(chat: Chat?, m: Message) {
    val att = m.attachment ?: return
    val auto = when (att.kind) {
        "image" -> AppSettings.autoPhoto()
        "video", "round" -> AppSettings.autoVideo(att.size)
        "file" -> AppSettings.autoFile(att.size)
        else -> false
    }
    if (!auto || att.url.isEmpty()) return
    val gallery = att.kind == "image" || att.kind == "video"
    val save = gallery && when {
        chat == null -> false
        chat.isChannel -> AppSettings.saveGalleryChannels
        chat.isGroup -> AppSettings.saveGalleryGroups
        else -> AppSettings.saveGalleryPrivate
    }
    viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            val f = MediaCache.fetch(getApplication(), api.http, prefs.token, att) {}
            if (!save) return@runCatching
            val image = att.kind == "image"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, att.name)
                att.mime?.let { put(MediaStore.MediaColumns.MIME_TYPE, it) }
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (image) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES)
            }
            val cr = getApplication<android.app.Application>().contentResolver
            val uri = cr.insert(if (image) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching
            cr.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) } }
        }
    }
}
