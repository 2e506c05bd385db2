package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The token is a supplier, so the uploads here read it again for each request they build.
 */
class Api(
    private val token: () -> String?
) {
    // Топики форум-чата
    suspend fun editTopic(chatId: Int, id: Int, title: String? = null,
                          emoji: String? = null, closed: Boolean? = null): Topic {
        val body = buildJsonObject {
            // Null arguments are left out, so only the passed fields are sent. All nulls give an
            // empty object.
            title?.let { put("title", it) }; emoji?.let { put("emoji", it) }
            closed?.let { put("closed", it) }
        }
        return appJson.decodeFromJsonElement(Topic.serializer(),
            call("PATCH", "/api/chats/$chatId/topics/$id", body))
    }
    suspend fun deleteTopic(chatId: Int, id: Int) {
        call("DELETE", "/api/chats/$chatId/topics/$id")
    }

    // Заявки на вступление
    suspend fun joinRequests(chatId: Int): List<JoinRequest> =
        appJson.decodeFromJsonElement(ListSerializer(JoinRequest.serializer()),
            call("GET", "/api/chats/$chatId/join-requests"))
    suspend fun decideJoin(chatId: Int, userId: Int, approve: Boolean) {
        // The approve flag picks the last path segment.
        call("POST", "/api/chats/$chatId/join-requests/$userId/${if (approve) "approve" else "decline"}")
    }

    // Паки стикеров
    suspend fun stickerPacks(): List<StickerPack> =
        appJson.decodeFromJsonElement(ListSerializer(StickerPack.serializer()),
            call("GET", "/api/chats/stickers/packs"))

    // Загрузка файла (multipart)
    suspend fun upload(chatId: Int, fileName: String, body: RequestBody,
                       asFile: Boolean = false,
                       video: VideoMeta? = null,
                       voice: Attachment? = null,
                       round: Boolean = false,
                       onProgress: ((Long, Long) -> Unit)? = null,
                       edit: VideoEdit? = null): UploadResponse = withContext(Dispatchers.IO) {
        val request = uploadRequest(fileName, onProgress, body, this@Api, chatId, asFile, video, voice, round, edit)

        val response = withContext(Dispatchers.IO) {
            okhttp.newCall(request).execute()
        }
        // The body is read before the status check so an error response's text can go to
        // errorFromJson. A missing body becomes "".
        val text = response.body?.string().orEmpty()

        // Any non-2xx status raises ApiException carrying that status code.
        if (!response.isSuccessful) {
            throw ApiException(
                response.code,
                errorFromJson(text, default = "Ошибка загрузки ${response.code}")
            )
        }

        // A success body that is not valid JSON for UploadResponse throws here.
        appJson.decodeFromString<UploadResponse>(text)
    }

    private fun uploadParams(
        b: okhttp3.MultipartBody.Builder,
        asFile: Boolean,
        video: VideoMeta?,
        voice: Attachment?,
        round: Boolean,
        edit: VideoEdit? = null
    ) {
        // Параметры видео-редактора (обрезка/сжатие) передаются полями формы.
        if (edit != null) {
            // A zero start means no trim at the front, so it is not sent. The value is sent as
            // Double text, e.g. 2.0 becomes "2.0".
            if (edit.start > 0.0) b.addFormDataPart("trim_start", "" + edit.start)
            if (edit.end != null) b.addFormDataPart("trim_end", "" + edit.end)
            if (edit.quality != null) b.addFormDataPart("quality", edit.quality)
        }
        if (asFile) b.addFormDataPart("as_file", "true")
        if (round) b.addFormDataPart("round", "true")
        if (voice != null) {
            b.addFormDataPart("voice", "true")
            voice.duration?.let { b.addFormDataPart("duration", "$it") }
            b.addFormDataPart(
                "waveform",
                voice.waveform.joinToString(",", prefix = "[", postfix = "]")
            )
        }
        if (video != null) {
            // The thumbnail goes as a JPEG file part named thumb.jpg.
            if (video.thumb != null) b.addFormDataPart(
                "thumb", "thumb.jpg",
                video.thumb.toRequestBody("image/jpeg".toMediaType())
            )
            if (video.duration != null) b.addFormDataPart("duration", "${video.duration}")
            if (video.width != null) b.addFormDataPart("width", "${video.width}")
            if (video.height != null) b.addFormDataPart("height", "${video.height}")
        }
    }

    // Загрузка больших файлов по частям: init → PUT кусками с
    // подтверждением offset → finish.

    /** init сессии: имя/размер/mime → токен. */
    suspend fun uploadInit(chatId: Int, name: String, size: Long, mime: String?): String {
        val body = buildJsonObject {
            // content_type is omitted when mime is null.
            put("name", name); put("size", size); mime?.let { put("content_type", it) }
        }
        // A response that is not a JSON object, or that has no "token", throws here instead of
        // returning.
        return (call("POST", "/api/chats/$chatId/upload/init", body) as JsonObject)["token"]!!
            .jsonPrimitive.content
    }

    /** Текущий offset сессии (для продолжения с места обрыва). */
    suspend fun uploadStatus(token: String): Long =
        (call("GET", "/api/chats/uploads/$token") as JsonObject)["offset"]!!
            .jsonPrimitive.long

    /** PUT одного куска по offset; возвращает новый offset. */
    suspend fun uploadChunk(token: String, offset: Long, data: ByteArray): Long =
        withContext(Dispatchers.IO) {
            val base = getBaseUrl()
            // The offset goes in the query string. The Authorization header is added only when the
            // token supplier returns non-null.
            val request = Request.Builder()
                .url("$base/api/chats/uploads/$token?offset=$offset")
                .put(data.toRequestBody("application/octet-stream".toMediaType()))
                .apply { this@Api.token()?.let { header("Authorization", "Bearer $it") } }
            (execute(request) as JsonObject)["offset"]!!.jsonPrimitive.long
        }

    /** finish: сборка во вложение чата (параметры — как в [uploadParams]). */
    suspend fun uploadFinish(token: String, asFile: Boolean = false, video: VideoMeta? = null,
                             voice: Attachment? = null, round: Boolean = false, edit: VideoEdit? = null): UploadResponse =
        withContext(Dispatchers.IO) {
            val b = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("_", "1")
            uploadParams(b, asFile, video, voice, round, edit)
            val base = getBaseUrl()
            val request = Request.Builder()
                .url("$base/api/chats/uploads/$token/finish")
                .post(b.build())
                .apply { this@Api.token()?.let { header("Authorization", "Bearer $it") } }
            appJson.decodeFromJsonElement(UploadResponse.serializer(), execute(request))
        }

    // Черновик сообщения сохраняется на сервере.
    suspend fun saveDraft(chatId: Int, text: String) {
        val body = buildJsonObject { put("text", text) }
        call("PUT", "/api/chats/$chatId/draft", body)
    }
}
