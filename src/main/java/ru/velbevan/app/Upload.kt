package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/** Upload a media file to a chat. When [onProgress] is given, the body is
 *  wrapped in [ProgressBody] so upload progress can be reported. */
suspend fun Api.upload(
    fileName: String,
    onProgress: ((Long, Long) -> Unit)?,
    body: RequestBody,
    chatId: Int,
    asFile: Boolean,
    video: VideoMeta?,
    voice: Attachment?,
    round: Boolean = false,
    edit: VideoEdit? = null,
): UploadResponse = withContext(Dispatchers.IO) {
    val m = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", fileName, if (onProgress != null) ProgressBody(body, onProgress) else body)
    // Extra fields are appended after the file part, so the file is always the first part of the
    // form.
    uploadParams(m, asFile, video, voice, round, edit)
    val b = Request.Builder()
        .url("$baseUrl/api/chats/$chatId/upload")
        .post(m.build())
    val t = token()
    // With no token, the upload is sent without an Authorization header.
    if (t != null) b.header("Authorization", "Bearer $t")
    appJson.decodeFromJsonElement(UploadResponse.serializer(), execute(b))
}
