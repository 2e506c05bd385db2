/*
 * Posts a story as a multipart request on the IO dispatcher. The file part is wrapped in
 * ProgressBody when a progress callback is given, and it goes with the caption and an audience
 * field that is close when close is true and contacts otherwise. The reply decodes into the
 * created Story.
 */
package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun Api.postStory(
    fileName: String,
    onProgress: ((Long, Long) -> Unit)?,
    body: RequestBody,
    caption: String,
    close: Boolean,
    video: VideoMeta?,
): Story = withContext(Dispatchers.IO) {
    val m = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", fileName, if (onProgress != null) ProgressBody(body, onProgress) else body)
        .addFormDataPart("caption", caption)
        .addFormDataPart("audience", if (close) "close" else "contacts")
    // Each video field is optional: a missing thumbnail, duration, width or height just leaves out
    // its part, e.g. a video without a thumbnail sends only the numeric fields.
    if (video != null) {
        video.thumb?.let { m.addFormDataPart("thumb", "thumb.jpg", it.toRequestBody("image/jpeg".toMediaType())) }
        video.duration?.let { m.addFormDataPart("duration", it.toString()) }
        video.width?.let { m.addFormDataPart("width", it.toString()) }
        video.height?.let { m.addFormDataPart("height", it.toString()) }
    }
    val b = Request.Builder()
        .url("$baseUrl/api/stories")
        .post(m.build())
    val t = token()
    if (t != null) b.header("Authorization", "Bearer $t")
    appJson.decodeFromJsonElement(Story.serializer(), execute(b))
}
