package ru.velbevan.app

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Тело загрузки: фото (кроме GIF) подготавливается через [Images.forUpload],
 *  остальное читается из [uri] через [UriBody]. */
private fun uploadBodyFrom(att: Attachment, gif: Boolean, ctx: android.app.Application, uri: android.net.Uri): RequestBody = if (att.isImage && !gif) {
        // Any failure while preparing the photo is reported as ApiException with code 0.
        val bytes = runCatching { Images.forUpload(ctx, uri) }.getOrNull()
            ?: throw ApiException(0, "Не удалось прочитать фото")
        // A missing MIME type falls back to image/jpeg.
        bytes.toRequestBody((att.mime ?: "image/jpeg").toMediaTypeOrNull())
    } else {
        // GIFs bypass photo preparation and are sent unchanged.
        UriBody(ctx, uri, att.mime, att.size)
    }
