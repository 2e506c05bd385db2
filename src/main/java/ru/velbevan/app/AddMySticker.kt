/*
 * Uploads one image as a new sticker into a pack with a multipart POST on the IO dispatcher. The
 * file part carries the bytes under the given MIME type, and the emoji goes as a plain form field.
 * A bearer header is added only when a token exists, and the JSON reply is decoded into the
 * updated pack.
 */
package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Add one sticker to one of the user's own custom packs. */
internal suspend fun Api.addMySticker(
    fileName: String,
    bytes: ByteArray,
    mime: String,
    emoji: String,
    packId: String,
): StickerPack = withContext(Dispatchers.IO) {
    val bodyPart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
        .addFormDataPart("emoji", emoji)
        .build()
    val b = Request.Builder()
        .url("$baseUrl/api/stickers/my/$packId/stickers")
        .post(bodyPart)
    val t = token()
    if (t != null) b.header("Authorization", "Bearer $t")
    appJson.decodeFromJsonElement(StickerPack.serializer(), execute(b))
}
