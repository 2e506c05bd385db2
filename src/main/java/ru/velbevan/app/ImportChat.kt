/*
 * Sends a chat-history file as a generic binary multipart part to the chat's import endpoint on
 * the IO dispatcher. A bearer header is added when a token exists, and the reply is returned as a
 * raw JSON object.
 */
package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Upload a chat-history file to be imported into this chat. */
internal suspend fun Api.importChat(name: String, bytes: ByteArray, chatId: Int): JsonObject = withContext(Dispatchers.IO) {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", name, bytes.toRequestBody("application/octet-stream".toMediaType()))
        .build()
    val b = Request.Builder().url("$baseUrl/api/chats/$chatId/import").post(body)
    token()?.let { b.header("Authorization", "Bearer $it") }
    execute(b) as JsonObject
}
