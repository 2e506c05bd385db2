package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload a JPEG avatar; returns the updated user (with the new avatar url). */
internal suspend fun Api.uploadAvatar(jpeg: ByteArray): User = withContext(Dispatchers.IO) {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", "avatar.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .build()
    val b = Request.Builder()
        .url("$baseUrl/api/me/avatar")
        .post(body)
    val t = token()
    // The Authorization header is added only when a token exists.
    if (t != null) b.header("Authorization", "Bearer $t")
    appJson.decodeFromJsonElement(User.serializer(), execute(b))
}
