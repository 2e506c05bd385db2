package ru.velbevan.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api(val baseUrl: String, private val token: () -> String?) {

    val http = OkHttpClient.Builder()
        // Network interceptor that counts the traffic of each request.
        .addNetworkInterceptor(Traffic.interceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, Any?> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) {
        // The path is appended as is, so it must start with "/".
        val b = (baseUrl + path).toHttpUrl().newBuilder()
        // Null query values are dropped, not sent as the text "null".
        query.forEach { (k, v) -> if (v != null) b.addQueryParameter(k, v.toString()) }
        val req = Request.Builder().url(b.build())
        // The token is read on every request, so a changed token takes effect on the next call.
        token()?.let { req.header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> req.get()
            else -> req.method(method, (body?.toString() ?: "{}").toRequestBody(jsonType))
        }
        execute(req)
    }

    private fun execute(req: Request.Builder): JsonElement {
        // A failed connection becomes ApiException with code 0, so callers can tell it apart from
        // a real HTTP status.
        val resp = try { http.newCall(req.build()).execute() } catch (e: IOException) { throw ApiException(0, "Нет соединения с сервером") }
        resp.use {
            val text = it.body?.string().orEmpty()
            // A body that is not JSON gives null instead of throwing. On success that becomes
            // JsonNull, and on an error the generic message is used.
            val json = runCatching { appJson.parseToJsonElement(text) }.getOrNull()
            if (!it.isSuccessful) {
                val detail = (json as? JsonObject)?.get("detail")
                throw ApiException(it.code, errorText(detail), detail)
            }
            return json ?: JsonNull
        }
    }

    private fun errorText(d: JsonElement?): String = when (d) {
        is JsonPrimitive -> d.contentOrNull ?: "Что-то пошло не так"
        is JsonArray -> d.mapNotNull { (it as? JsonObject)?.get("msg")?.jsonPrimitive?.contentOrNull }
            .joinToString("; ").let { m ->
                when {
                    m.contains("email", true) -> "Проверьте адрес почты"
                    m.contains("phone", true) -> "Проверьте номер телефона"
                    m.isEmpty() -> "Проверьте введённые данные"
                    else -> m
                }
            }
        is JsonObject -> d["message"]?.jsonPrimitive?.contentOrNull ?: "Что-то пошло не так"
        else -> "Что-то пошло не так"
    }

    private inline fun <reified T> decode(el: JsonElement): T = appJson.decodeFromJsonElement(appJson.serializersModule.serializer<T>(), el)

    // ---- Auth ----
    suspend fun requestCode(phone: String, email: String?): RequestCodeResponse = decode(call("POST", "/api/auth/request-code", buildJsonObject {
        put("phone", phone); email?.let { put("email", it) }
    }))

    suspend fun verify(phone: String, code: String): VerifyResponse = decode(call("POST", "/api/auth/verify", buildJsonObject {
        put("phone", phone); put("code", code); put("platform", "android"); put("device", deviceName())
    }))

    // ---- Avatar ----
    suspend fun uploadAvatar(jpeg: ByteArray): User = withContext(Dispatchers.IO) {
        val mt = "image/jpeg".toMediaType()
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", jpeg.toRequestBody(mt)).build()
        val rb = Request.Builder().url("$baseUrl/api/me/avatar").post(mp)
            .header("Authorization", "Bearer ${token() ?: ""}")
        execute(rb).let { decode(it) }
    }
    suspend fun deleteAvatar(): User = decode(call("DELETE", "/api/me/avatar"))

    // ---- Raw download: protected files load with the Bearer token. ----
    private suspend fun download(path: String): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl$path").get()
        token()?.let { req.header("Authorization", "Bearer $it") }
        val resp = try { http.newCall(req.build()).execute() } catch (e: IOException) { throw ApiException(0, "Нет соединения с сервером") }
        resp.use {
            // A missing body counts as zero bytes. On an error the bytes are read as text only to
            // find "detail".
            val bytes = it.body?.bytes() ?: ByteArray(0)
            if (!it.isSuccessful) {
                val detail = runCatching { (appJson.parseToJsonElement(String(bytes)) as? JsonObject)?.get("detail") }.getOrNull()
                throw ApiException(it.code, errorText(detail), detail)
            }
            bytes
        }
    }

    // ---- My stickers ----
    suspend fun addMySticker(
        packName: String,
        fileName: String,
        bytes: ByteArray,
        mime: String,
        emoji: String,
    ): StickerPack {
        return withContext(Dispatchers.IO) {
            val mt = mime.toMediaType()
            val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mt))
                .addFormDataPart("emojis", emoji)
                .addFormDataPart("pack_name", packName)
                .build()
            val rb = Request.Builder().url("$baseUrl/api/me/stickers").post(mp)
                .header("Authorization", "Bearer ${token() ?: ""}")
            execute(rb).let { decode(it) }
        }
    }

}
