package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// Client for the app's server API.
object Api {

    // ---- invites ----
    suspend fun inviteInfo(token: String): InviteInfo =
        appJson.decodeFromJsonElement(InviteInfo.serializer(), call("GET", "/api/invite/$token"))

    suspend fun joinInvite(token: String): Chat =
        joined(call("POST", "/api/invite/$token/join"))

    // ---- chats ----
    suspend fun setChatTheme(chatId: Int, pattern: String, color: String, forBoth: Boolean): ChatTheme? {
        val body = buildJsonObject {
            put("pattern", pattern); put("color", color); put("for_both", forBoth)
        }
        // A missing "theme" key, a JSON null theme and a non-object response all return null.
        return (call("PUT", "/api/chats/$chatId/theme", body) as? JsonObject)?.get("theme")
            ?.let { if (it is JsonNull) null else appJson.decodeFromJsonElement(ChatTheme.serializer(), it) }
    }

    suspend fun setAnonymous(chatId: Int, on: Boolean): Chat = appJson.decodeFromJsonElement(
        Chat.serializer(), call("POST", "/api/chats/$chatId/anonymous",
            buildJsonObject { put("on", on) })
    )

    suspend fun sendAsOptions(chatId: Int): List<SendAsOption> = appJson.decodeFromJsonElement(
        kotlinx.serialization.builtins.ListSerializer(SendAsOption.serializer()),
        call("GET", "/api/chats/$chatId/send-as")
    )

    suspend fun similarChannels(chatId: Int): List<InviteInfo> = appJson.decodeFromJsonElement(
        kotlinx.serialization.builtins.ListSerializer(InviteInfo.serializer()),
        call("GET", "/api/chats/$chatId/similar")
    )

    suspend fun setTranslateTo(chatId: Int, lang: String): Chat {
        val body = buildJsonObject { put("translate_to", lang) }
        return appJson.decodeFromJsonElement(Chat.serializer(),
            call("PATCH", "/api/chats/$chatId/settings", body))
    }

    /**
     * Keys are strings because JSON object keys always are, so the message ids come back as text.
     */
    suspend fun translateBatch(chatId: Int, ids: List<Int>, to: String): Map<String, TrResult> {
        val body = buildJsonObject {
            put("chat_id", chatId); put("to", to)
            // An empty ids list is still sent, as [].
            put("message_ids", JsonArray(ids.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
        return appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.MapSerializer(String.serializer(), TrResult.serializer()),
            call("POST", "/api/translate/batch", body)
        )
    }

    /**
     * Runs on the IO dispatcher because execute() blocks the calling thread until the response
     * arrives.
     */
    suspend fun uploadWallpaper(chatId: Int, jpeg: ByteArray, dim: Int, blur: Boolean): ChatTheme? = withContext(Dispatchers.IO) {
        val client = okhttp3.OkHttpClient.Builder().build()
        // Settings travel as query parameters and the image as the multipart "file" part, e.g.
        // dim=40&blur=true.
        val url = baseUrl.trimEnd('/') + "/api/chats/" + chatId + "/wallpaper?dim=$dim&blur=$blur"
        val req = okhttp3.Request.Builder().url(url).apply {
            // Copies every header from headers() onto this request, since it bypasses call().
            headers().forEach { (k, v) -> header(k, v) }
        }.post(
            okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "wallpaper.jpg",
                    jpeg.toRequestBody("image/jpeg".toMediaType())).build()
        ).build()
        // use closes the response on every path, including the early null return.
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            // A non-2xx status yields null instead of throwing. A successful body with no "theme"
            // key also yields null.
            if (!resp.isSuccessful) return@withContext null
            (appJson.parseToJsonElement(txt) as? JsonObject)?.get("theme")
                ?.let { appJson.decodeFromJsonElement(ChatTheme.serializer(), it) }
        }
    }

    suspend fun deleteWallpaper(chatId: Int): ChatTheme? =
        (call("DELETE", "/api/chats/$chatId/wallpaper") as? JsonObject)?.get("theme")
            ?.let { if (it is JsonNull) null else appJson.decodeFromJsonElement(ChatTheme.serializer(), it) }

    suspend fun exportChat(chatId: Int, format: String): ByteArray =
        download("/api/chats/$chatId/export?format=$format")

    suspend fun mySticker(id: String): StickerPack = appJson.decodeFromJsonElement(
        StickerPack.serializer(), call("GET", "/api/stickers/my/$id")
    )

}
