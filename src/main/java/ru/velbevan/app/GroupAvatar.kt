/*
 * Uploads a JPEG group avatar with a multipart POST on the IO dispatcher under a fixed file name.
 * The bearer header is added only when a token is present, and the JSON reply is decoded as the
 * updated chat.
 */
package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload a JPEG group avatar; returns the updated chat. */
internal suspend fun Api.groupAvatar(jpeg: ByteArray, chatId: Int): Chat = withContext(Dispatchers.IO) {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", "group.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .build()
    val b = Request.Builder()
        .url("$baseUrl/api/chats/$chatId/group/avatar")
        .post(body)
    val t = token()
    if (t != null) b.header("Authorization", "Bearer $t")
    appJson.decodeFromJsonElement(Chat.serializer(), execute(b))
}
