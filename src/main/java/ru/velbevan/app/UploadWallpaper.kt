/*
 * Uploads a JPEG wallpaper for a chat on the IO dispatcher, with the dim level and blur flag as
 * plain form fields. A bearer header is added when a token exists, and the theme is read from the
 * reply.
 */
package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload a wallpaper photo; returns the updated theme, if the response carries one. */
internal suspend fun Api.uploadWallpaper(jpeg: ByteArray, dim: Int, blur: Boolean, chatId: Int): ChatTheme? = withContext(Dispatchers.IO) {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", "wall.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .addFormDataPart("dim", dim.toString())
        .addFormDataPart("blur", blur.toString())
        .build()
    val b = Request.Builder()
        .url("$baseUrl/api/chats/$chatId/wallpaper")
        .post(body)
    val t = token()
    if (t != null) b.header("Authorization", "Bearer $t")
    val obj = execute(b)
    val theme = (obj as? JsonObject)?.get("theme")
    // A reply that is not an object, lacks theme or has theme set to null gives null rather than
    // an error, e.g. {"theme": null} returns null.
    if (theme == null || theme is JsonNull) null else appJson.decodeFromJsonElement(ChatTheme.serializer(), theme)
}
