/*
 * Exposes the server's HTTP API to the app as suspend functions that share one OkHttp client. Most
 * endpoint methods build a JSON body or a query map and pass it to call, which switches to
 * Dispatchers.IO, adds a Bearer header when the token supplier returns a value, and hands the
 * request to execute. execute runs the request synchronously, parses the reply as JSON, and turns
 * a non-2xx status or a transport IOException into an ApiException. The typed methods then decode
 * the returned JsonElement with appJson, and several read a single field by hand instead.
 * Multipart, chunked and binary requests build their Request directly but use the same execute
 * path or the same error mapping, and each request reads the token again.
 */
package ru.velbevan.app

import android.os.Build
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Client for the app's server API.
class Api(val baseUrl: String, internal val token: () -> String?) {

    /**
     * One client serves every request made here, so connections are pooled across all endpoints.
     * The 15-second connect and 30-second read timeouts surface as IOException, which execute and
     * download report as code 0. The 25-second ping interval only applies to HTTP/2 and WebSocket
     * connections opened through this client.
     */
    val http = OkHttpClient.Builder()
        // Network interceptor that counts the traffic of each request.
        .addNetworkInterceptor(Traffic.interceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    /**
     * Media type for every JSON body built by call. toRequestBody encodes the string as UTF-8,
     * which matches the charset declared here.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Nearly every endpoint method goes through this function. It runs on Dispatchers.IO because
     * execute blocks the calling thread until the reply is read. Any method other than GET always
     * gets a body, an empty JSON object when none is given. OkHttp refuses POST, PUT and PATCH
     * without a body, and DELETE here also carries the empty object.
     */
    private suspend fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, Any?> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) {
        // The path is appended to baseUrl as plain text, so it must begin with a slash. A value
        // placed in a segment is not escaped here. toHttpUrl throws IllegalArgumentException when
        // the joined string is not a valid http or https URL.
        val b = (baseUrl + path).toHttpUrl().newBuilder()
        // Null values are dropped, so an unset filter such as before_id is left out of the URL
        // instead of being sent as the word null. Other values go through toString: Boolean false
        // becomes for_all=false, and Int 30 becomes days=30. addQueryParameter does the
        // percent-encoding.
        query.forEach { (k, v) -> if (v != null) b.addQueryParameter(k, v.toString()) }
        val req = Request.Builder().url(b.build())
        // The supplier is called on each request, so a token that changes after login is used
        // without rebuilding Api. With no token the request is sent without an Authorization
        // header.
        token()?.let { req.header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> req.get()
            else -> req.method(method, (body?.toString() ?: "{}").toRequestBody(jsonType))
        }
        // The parsed reply from execute becomes the result of withContext, and so of call.
        execute(req)
    }

    /**
     * Blocking core shared by call, the avatar upload, the chunk upload and uploadFinish. Each of
     * these callers reaches it inside withContext(Dispatchers.IO). On success it returns the
     * parsed JSON, or JsonNull when the body is empty or not JSON. Any failure status becomes an
     * ApiException.
     */
    internal fun execute(req: Request.Builder): JsonElement {
        // Only IOException is mapped, covering no route, timeouts and resets. It becomes code 0
        // with a fixed no-connection message, so a caller can tell a transport failure from an
        // HTTP error by the zero code. Other exceptions propagate unchanged.
        val resp = try { http.newCall(req.build()).execute() } catch (e: IOException) { throw ApiException(0, "Нет соединения с сервером") }
        // use closes the response on every exit, including the throw below, so the connection goes
        // back to the pool.
        resp.use {
            // The whole body is read into memory as text. A missing body becomes an empty string.
            val text = it.body?.string().orEmpty()
            // Parse errors are swallowed so that an HTML error page or an empty body does not hide
            // the real status code. json is null in that case.
            val json = runCatching { appJson.parseToJsonElement(text) }.getOrNull()
            // Any status outside 200..299 throws. For example, a 422 reply
            // {"detail":[{"msg":"field required"}]} gives ApiException(422, "field required", that
            // detail array).
            if (!it.isSuccessful) {
                // Only the detail field of an object body is read. A non-object or unparseable
                // body leaves detail null, and errorText then returns its generic text.
                val detail = (json as? JsonObject)?.get("detail")
                throw ApiException(it.code, errorText(detail), detail)
            }
            // A 2xx reply with no usable JSON becomes JsonNull. Methods that ignore the result
            // still succeed, while a typed decode of JsonNull raises a serialization error rather
            // than an ApiException.
            return json ?: JsonNull
        }
    }

    /**
     * Builds the user-facing message from the server's detail field. A string detail is shown as
     * is, and an object's message field is used when present. A list is read as validation errors:
     * the msg strings are joined with "; " and then replaced by a hint when they mention email or
     * phone. For example, [{"msg":"too short"},{"msg":"bad"}] gives "too short; bad", and
     * [{"msg":"value is not a valid email"}] gives the email hint.
     */
    private fun errorText(d: JsonElement?): String = when (d) {
        is JsonPrimitive -> d.contentOrNull ?: "Что-то пошло не так"
        is JsonArray -> d.mapNotNull { (it as? JsonObject)?.get("msg")?.jsonPrimitive?.contentOrNull }
            .joinToString("; ").let { m ->
                when {
                    // The checks are case-insensitive and tried in order. Joined text that
                    // mentions both email and phone therefore gets the email hint only.
                    m.contains("email", true) -> "Проверьте адрес почты"
                    m.contains("phone", true) -> "Проверьте номер телефона"
                    // Reached when the list yielded no msg strings, for example an empty array or
                    // items without msg.
                    m.isEmpty() -> "Проверьте введённые данные"
                    else -> m
                }
            }
        is JsonObject -> d["message"]?.jsonPrimitive?.contentOrNull ?: "Что-то пошло не так"
        else -> "Что-то пошло не так"
    }

    /**
     * T is taken from the declared return type at each call site, so decode(call(...)) needs no
     * explicit serializer. The serializer is looked up in appJson's serializers module.
     */
    private inline fun <reified T> decode(el: JsonElement): T = appJson.decodeFromJsonElement(appJson.serializersModule.serializer<T>(), el)

    // ---- Auth ----
    suspend fun requestCode(phone: String, email: String?): RequestCodeResponse = decode(call("POST", "/api/auth/request-code", buildJsonObject {
        // email is added only when non-null; an empty string is still sent.
        put("phone", phone); email?.let { put("email", it) }
    }))

    suspend fun verify(phone: String, code: String): VerifyResponse = decode(call("POST", "/api/auth/verify", buildJsonObject {
        // platform is always android. device carries the label from deviceName, at most 100
        // characters, next to the phone number and code.
        put("phone", phone); put("code", code); put("platform", "android"); put("device", deviceName())
    }))

    // ---- Avatar ----
    suspend fun uploadAvatar(jpeg: ByteArray): User = withContext(Dispatchers.IO) {
        // Fixed JPEG type for the single file part; the bytes are not inspected.
        val mt = "image/jpeg".toMediaType()
        // A multipart form with one part named file and the fixed file name avatar.jpg.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", jpeg.toRequestBody(mt)).build()
        // Built by hand instead of through call because the body is multipart and not JSON.
        // execute still provides the error mapping.
        val rb = Request.Builder().url("$baseUrl/api/me/avatar").post(mp)
            .header("Authorization", "Bearer ${token() ?: ""}")
        // The reply is the updated profile, decoded with T inferred as User from the return type.
        execute(rb).let { decode(it) }
    }
    /**
     * As a DELETE through call, the request carries the empty JSON object as its body.
     */
    suspend fun deleteAvatar(): User = decode(call("DELETE", "/api/me/avatar"))

    // ---- Raw download: protected files load with the Bearer token. ----
    private suspend fun download(path: String): ByteArray = withContext(Dispatchers.IO) {
        // Used for binary replies such as chat exports, where execute's text and JSON parsing
        // would not fit. The path is appended as given, so any query it contains is built by the
        // caller.
        val req = Request.Builder().url("$baseUrl$path").get()
        token()?.let { req.header("Authorization", "Bearer $it") }
        // Same transport error mapping as execute, so a missing connection is reported as code 0
        // here too.
        val resp = try { http.newCall(req.build()).execute() } catch (e: IOException) { throw ApiException(0, "Нет соединения с сервером") }
        resp.use {
            // The whole body is read into memory. A missing body becomes an empty array rather
            // than null.
            val bytes = it.body?.bytes() ?: ByteArray(0)
            if (!it.isSuccessful) {
                // The body is parsed as JSON only on failure, to extract detail. String(bytes)
                // decodes with the platform default charset. Any parse error leaves detail null,
                // and errorText falls back to its generic text.
                val detail = runCatching { (appJson.parseToJsonElement(String(bytes)) as? JsonObject)?.get("detail") }.getOrNull()
                throw ApiException(it.code, errorText(detail), detail)
            }
            bytes
        }
    }

    // ---- The password, account, consent and health requests ----
    /** Вход по паролю для выданного тикета. */
    suspend fun loginPassword(ticket: String, password: String): VerifyResponse {
        // Both fields go out as plain JSON strings. The reply has the same VerifyResponse shape as
        // the code flow in verify, so both login paths end in the same type.
        val payload = buildJsonObject {
            put("ticket", ticket)
            put("password", password)
        }
        return appJson.decodeFromJsonElement(
            VerifyResponse.serializer(),
            call("POST", "/api/auth/password", payload),
        )
    }

    /** Сброс забытого пароля по тикету. */
    suspend fun resetPassword(ticket: String): VerifyResponse {
        // Only the ticket is sent. The reply is decoded as VerifyResponse, like a login.
        val payload = buildJsonObject { put("ticket", ticket) }
        return appJson.decodeFromJsonElement(
            VerifyResponse.serializer(),
            call("POST", "/api/auth/password/reset", payload),
        )
    }

    /** Задать новый пароль и подсказку к нему; current отправляется, только если передан. */
    suspend fun setPassword(current: String?, password: String, hint: String?): User {
        // current is omitted when null. hint is always present and is written as JSON null when
        // not given, because put with a null String produces JsonNull.
        val payload = buildJsonObject {
            current?.let { put("current", it) }
            put("password", password)
            put("hint", hint)
        }
        return appJson.decodeFromJsonElement(User.serializer(), call("PUT", "/api/me/password", payload))
    }

    /** Снять пароль учётки, подтвердив его текущим значением (current). */
    suspend fun removePassword(current: String): User {
        // The current password travels in a POST body, not a DELETE, and the reply is the updated
        // profile.
        val payload = buildJsonObject { put("current", current) }
        return appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/password/remove", payload))
    }

    /** Отозвать заявку на сброс пароля. */
    suspend fun cancelPasswordReset(): User =
        appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/password/cancel-reset"))

    /**
     * The reply is ignored; only a failure status or a network error surfaces, as ApiException.
     */
    suspend fun logout() { call("POST", "/api/auth/logout") }

    /**
     * A plain GET whose reply decodes straight into User. It is the base read that several setters
     * mirror by returning User as well.
     */
    suspend fun me(): User = appJson.decodeFromJsonElement(User.serializer(), call("GET", "/api/me"))

    /** Чат сохранённых сообщений. */
    suspend fun savedChat(): Chat = appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/saved"))

    /** Срок самоудаления учётки в месяцах (delete_after_months). */
    suspend fun setSelfDestruct(months: Int): User {
        // Uses the general PATCH /api/me endpoint with delete_after_months as the only field, so
        // no other profile field is in the body.
        val payload = buildJsonObject { put("delete_after_months", months) }
        return appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me", payload))
    }

    suspend fun consent(version: String): User {
        // terms and personal_data are always sent as true. A call to this method therefore records
        // acceptance of both for the given version string.
        val payload = buildJsonObject {
            put("version", version)
            put("terms", true)
            put("personal_data", true)
        }
        return appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/consent", payload))
    }

    /** Версия API и адрес поддержки из /api/health (пустой адрес даёт null). */
    suspend fun health(): Pair<Int, String?> {
        // A non-object reply, including JsonNull, makes h null. The result is then version 0 and
        // no contact.
        val h = call("GET", "/api/health") as? JsonObject
        // A missing or non-integer api field also gives 0, so a result of 0 does not say which
        // case occurred.
        val ver = h?.get("api")?.jsonPrimitive?.intOrNull ?: 0
        // takeIf turns an empty or whitespace-only address into null, so callers only need a null
        // check.
        val contact = h?.get("support_email")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        return ver to contact
    }

    /**
     * Same request and version rule as health, without reading the support address.
     */
    suspend fun apiVersion(): Int {
        val h = call("GET", "/api/health") as? JsonObject
        return h?.get("api")?.jsonPrimitive?.intOrNull ?: 0
    }

    // ---- Profile, forward, delete, privacy, block, reactions, pins ----
    suspend fun updateMe(name: String, username: String): User = appJson.decodeFromJsonElement(call("PATCH", "/api/me",
        buildJsonObject { put("name", name); put("username", username) }
    ))

    /**
     * Both bio and birthday are always in the body. The birthday string is sent unparsed, in
     * whatever format the caller passes.
     */
    suspend fun updateAbout(bio: String, birthday: String): User = appJson.decodeFromJsonElement(call("PATCH", "/api/me",
        buildJsonObject { put("bio", bio); put("birthday", birthday) }
    ))

    /**
     * message_ids keeps the caller's order. from_chat_id names the source chat while chatId in the
     * path names the target. The reply decodes as a list of Message, with the type taken from the
     * return type.
     */
    suspend fun forward(chatId: Int, fromChatId: Int, ids: List<Int>): List<Message> = appJson.decodeFromJsonElement(call("POST", "/api/chats/$chatId/forward",
        buildJsonObject { put("from_chat_id", fromChatId); put("message_ids", JsonArray(ids.map { JsonPrimitive(it) })) }
    ))

    /**
     * for_all is always sent, true or false. The reply decodes into DeleteManyResponse.
     */
    suspend fun deleteMany(chatId: Int, ids: List<Int>, forAll: Boolean): DeleteManyResponse = appJson.decodeFromJsonElement(call("POST", "/api/chats/$chatId/messages/delete",
        buildJsonObject { put("message_ids", JsonArray(ids.map { JsonPrimitive(it) })); put("for_all", forAll) }
    ))

    /**
     * key becomes the JSON field name unchanged and value is always sent as a string. For example,
     * setPrivacy("last_seen", "contacts") sends {"last_seen":"contacts"}.
     */
    suspend fun setPrivacy(key: String, value: String): User = appJson.decodeFromJsonElement(call("PATCH", "/api/me",
        buildJsonObject { put(key, value) }
    ))

    /** Блокировка/разблокировка пользователя. Возвращает обновлённый профиль. */
    suspend fun block(userId: Int, on: Boolean): User = appJson.decodeFromJsonElement(call(if (on) "POST" else "DELETE", "/api/users/$userId/block"))

    /**
     * Decodes a JSON array of users, with the list type inferred from the return type.
     */
    suspend fun blocked(): List<User> = appJson.decodeFromJsonElement(call("GET", "/api/me/blocked"))

    /** Чужой профиль. */
    suspend fun user(id: Int): User = appJson.decodeFromJsonElement(call("GET", "/api/users/$id"))

    /**
     * The reply is returned raw. The cast throws ClassCastException, not ApiException, when the
     * reply is not an object, including the JsonNull that execute returns for an empty body.
     */
    suspend fun react(chatId: Int, messageId: Int, emoji: String): JsonObject = call("POST", "/api/chats/$chatId/messages/$messageId/reaction",
        buildJsonObject { put("emoji", emoji) }
    ) as JsonObject

    /**
     * message_id is always present, as JSON null when messageId is null. unpin and all appear only
     * when true. So pin(c, 5) sends {"message_id":5}, and pin(c, null, all = true) sends
     * {"message_id":null,"all":true}.
     */
    suspend fun pin(chatId: Int, messageId: Int?, unpin: Boolean = false, all: Boolean = false): JsonObject = call("POST", "/api/chats/$chatId/pin",
        buildJsonObject { put("message_id", messageId); if (unpin) put("unpin", true); if (all) put("all", true) }
    ) as JsonObject

    /**
     * The pinned messages come back as a plain list decoded into Message.
     */
    suspend fun pins(chatId: Int): List<Message> = appJson.decodeFromJsonElement(call("GET", "/api/chats/$chatId/pins"))

    // ---- Once, features, translate, GIFs, story reply, mute, notify, QR ----
    /** Разовая отметка сообщения: done=true ставит её, done=false — снимает;
     *  возвращает обновлённое вложение. */
    suspend fun openOnce(chatId: Int, messageId: Int, done: Boolean): Attachment {
        // The body holds only done. The reply must be an object with an attachment field; a
        // missing field throws NullPointerException at !!.
        val b = buildJsonObject { put("done", done) }
        return appJson.decodeFromJsonElement(Attachment.serializer(),
            (call("POST", "/api/chats/$chatId/messages/$messageId/once", b) as JsonObject)["attachment"]!!)
    }


    /** Возможности сервера. */
    suspend fun features(): Features = appJson.decodeFromJsonElement(
        Features.serializer(), call("GET", "/api/features"))

    /**
     * Only ids are sent, never the message text.
     */
    suspend fun translate(chatId: Int, messageId: Int): Translation {
        // The target language is always ru here, unlike translateBatch and setTranslateTo, which
        // take it as an argument.
        val body = buildJsonObject { put("chat_id", chatId); put("message_id", messageId); put("to", "ru") }
        return appJson.decodeFromJsonElement(Translation.serializer(), call("POST", "/api/translate", body))
    }

    /**
     * Reads the text field of the reply object. A missing field throws NullPointerException. A
     * JSON null there gives the string "null", because content of JsonNull is that text.
     */
    suspend fun transcribe(chatId: Int, messageId: Int): String =
        (call("POST", "/api/chats/$chatId/messages/$messageId/transcribe") as JsonObject)["text"]!!
            .jsonPrimitive.content

    /** Сохранённые GIF текущего пользователя. */
    suspend fun gifs(): List<SavedGif> = appJson.decodeFromJsonElement(
        kotlinx.serialization.builtins.ListSerializer(SavedGif.serializer()), call("GET", "/api/gifs"))

    /**
     * width and height are always present, as JSON null when unknown. The reply is discarded.
     */
    suspend fun saveGif(url: String, width: Int?, height: Int?) {
        call("POST", "/api/gifs", buildJsonObject {
            put("url", url); put("width", width); put("height", height)
        })
    }

    /**
     * The url goes in the query, where addQueryParameter encodes it, because the DELETE body is
     * just the empty object.
     */
    suspend fun removeGif(url: String) { call("DELETE", "/api/gifs",
        query = mapOf("url" to url)) }

    /** Ответить на сторис; возвращает чат, в который ушёл ответ. */
    suspend fun replyStory(storyId: Int, text: String): Chat = appJson.decodeFromJsonElement(
        Chat.serializer(), (call("POST", "/api/stories/$storyId/reply",
            buildJsonObject { put("text", text) }) as JsonObject)["chat"]!!)

    /** Одно сообщение по id вместе с именем отправителя (sender_name;
     *  пустая строка, если его нет). */
    suspend fun oneMessage(chatId: Int, messageId: Int): Pair<Message, String> {
        // The raw element is kept so that sender_name, a field outside the Message type, can be
        // read from the same reply.
        val el = call("GET", "/api/chats/$chatId/messages/$messageId")
        val msg = appJson.decodeFromJsonElement(Message.serializer(), el)
        // A missing sender_name, a JSON null there, or a non-object reply all give the empty
        // string.
        val sender = (el as? JsonObject)?.get("sender_name")?.jsonPrimitive
            ?.contentOrNull ?: ""
        return msg to sender
    }

    /** Включить/выключить звук чата; `forSeconds` > 0 задаёт срок.
     *  Возвращает обновлённый чат. */
    suspend fun muteChat(chatId: Int, muted: Boolean, forSeconds: Int?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(),
            call("PATCH", "/api/chats/$chatId/settings",
                buildJsonObject { put("muted", muted)
                    // mute_for is added only for a positive duration. With null, 0 or a negative
                    // value the body holds muted alone.
                    if (forSeconds != null && forSeconds > 0) put("mute_for", forSeconds) }))

    /** Настройки уведомлений. null-поле = не трогать. */
    suspend fun setNotify(privateN: Boolean? = null, groups: Boolean? = null, channels: Boolean? = null): User =
        setNotify(mapOf("private" to privateN, "groups" to groups, "channels" to channels))

    /** То же, но с произвольным набором полей. */
    suspend fun setNotify(values: Map<String, Boolean?>): User =
        appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me/notify",
            buildJsonObject { values.forEach { (k, v) -> if (v != null) put(k, v) } }))

    /**
     * The token parameter shadows the class's token supplier only in this method's body; call
     * still reads the supplier for the Authorization header. The QR token itself goes in the
     * query, encoded by addQueryParameter.
     */
    suspend fun qrInfo(token: String): QrInfo =
        appJson.decodeFromJsonElement(QrInfo.serializer(),
            call("GET", "/api/auth/qr/info", query = mapOf("token" to token)))

    /**
     * The scanned token goes in the body. The reply is discarded, so success just means no
     * ApiException was thrown.
     */
    suspend fun qrApprove(token: String) { call("POST", "/api/auth/qr/approve", buildJsonObject { put("token", token) }) }

    // ---- Admin link, stickers, chat settings, folders, in-chat search ----
    suspend fun adminLink(): String =
        (call("POST", "/api/admin/auth/link") as JsonObject)["url"]!!.jsonPrimitive.content

    // Все паки; toggle/reorder возвращают полный обновлённый список.
    suspend fun stickersAll(): List<StickerPack> =
        appJson.decodeFromJsonElement(
            ListSerializer(StickerPack.serializer()),
            call("GET", "/api/chats/stickers/all"),
        )

    /**
     * The id is a free-form string, so it is URL-encoded before it goes into the path. URLEncoder
     * uses form encoding, which turns a space into a plus sign. POST enables the pack, DELETE
     * disables it, and either way the full list comes back.
     */
    suspend fun stickerPackSet(id: String, on: Boolean): List<StickerPack> =
        appJson.decodeFromJsonElement(
            ListSerializer(StickerPack.serializer()),
            call(if (on) "POST" else "DELETE", "/api/chats/stickers/packs/${URLEncoder.encode(id, "UTF-8")}"),
        )

    /**
     * The ids are sent in list order inside an ids array.
     */
    suspend fun stickerOrder(ids: List<String>): List<StickerPack> =
        appJson.decodeFromJsonElement(
            ListSerializer(StickerPack.serializer()),
            call(
                "PUT",
                "/api/chats/stickers/order",
                buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) },
            ),
        )

    // PATCH настроек чата — шлём только заданные поля.
    suspend fun chatSettings(
        chatId: Int,
        pinned: Boolean? = null,
        muted: Boolean? = null,
        archived: Boolean? = null,
    ): Chat =
        appJson.decodeFromJsonElement(
            Chat.serializer(),
            call(
                "PATCH",
                "/api/chats/$chatId/settings",
                buildJsonObject {
                    // Each flag is added only when non-null. chatSettings(id, archived = true)
                    // therefore sends {"archived":true} and nothing about pinned or muted.
                    pinned?.let { put("pinned", it) }
                    muted?.let { put("muted", it) }
                    archived?.let { put("archived", it) }
                },
            ),
        )

    // ---- Папки чатов
    suspend fun folders(): List<ChatFolder> =
        appJson.decodeFromJsonElement(ListSerializer(ChatFolder.serializer()), call("GET", "/api/folders"))

    /**
     * Serializes the whole folder with appJson, so create and update send the same full
     * representation.
     */
    private fun folderBody(f: ChatFolder) =
        appJson.encodeToJsonElement(ChatFolder.serializer(), f)

    /**
     * The server's reply is decoded as the stored folder, which the caller should use in place of
     * the one it sent.
     */
    suspend fun createFolder(f: ChatFolder): ChatFolder =
        appJson.decodeFromJsonElement(ChatFolder.serializer(), call("POST", "/api/folders", folderBody(f)))

    /**
     * The folder's own id selects the path. The body is the same full serialization that
     * createFolder sends.
     */
    suspend fun updateFolder(f: ChatFolder): ChatFolder =
        appJson.decodeFromJsonElement(ChatFolder.serializer(), call("PATCH", "/api/folders/${f.id}", folderBody(f)))

    /**
     * The reply is discarded.
     */
    suspend fun deleteFolder(id: Int) { call("DELETE", "/api/folders/$id") }

    /**
     * ids go out in list order, and the full folder list comes back.
     */
    suspend fun orderFolders(ids: List<Int>): List<ChatFolder> =
        appJson.decodeFromJsonElement(
            ListSerializer(ChatFolder.serializer()),
            call("PUT", "/api/folders/order", buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }),
        )

    /**
     * Overload scoped to one chat. Null filters drop out of the query in call, so only q is always
     * present, and date is passed as the caller's string.
     */
    suspend fun searchMessages(
        chatId: Int, q: String, fromId: Int? = null, kind: String? = null, date: String? = null,
    ): List<Message> = appJson.decodeFromJsonElement(
        ListSerializer(Message.serializer()),
        call("GET", "/api/chats/${chatId}/search",
            query = mapOf("q" to q, "from_id" to fromId, "kind" to kind, "date" to date)),
    )

    /*
     * Every method except readTime decodes the response strictly with appJson, so a body of the wrong
     * shape throws instead of returning partial data. setStoryArchive and setDiscoverable both PATCH
     * /api/me, each sending a single field.
     */
    // Бэкенд: GET /api/chats/{id}/messages/{mid}/read-time → {read_at: iso|null}
    suspend fun readTime(chatId: Int, messageId: Int): String? {
        // Uses the raw reply instead of a typed decode, because only one field is needed.
        val r = call("GET", "/api/chats/$chatId/messages/$messageId/read-time")
        // A missing read_at, a JSON null there, or a non-object reply all give null. Otherwise the
        // server's timestamp text is returned unparsed.
        return (r as? JsonObject)?.get("read_at")?.jsonPrimitive?.contentOrNull
    }
    // Бэкенд: PATCH /api/chats/{id}/settings {unread} → Chat.
    suspend fun markUnread(chatId: Int, unread: Boolean): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("PATCH", "/api/chats/$chatId/settings", buildJsonObject { put("unread", unread) }))
    // Бэкенд: GET /api/users/{id}/photos → фото профиля
    suspend fun userPhotos(userId: Int): List<ProfilePhoto> =
        appJson.decodeFromJsonElement(ListSerializer(ProfilePhoto.serializer()), call("GET", "/api/users/$userId/photos"))
    // Бэкенд: DELETE /api/me/photos/{id} → User
    suspend fun deletePhoto(id: Int): User =
        appJson.decodeFromJsonElement(User.serializer(), call("DELETE", "/api/me/photos/$id"))
    // Бэкенд: POST /api/me/photos/{id}/main → User
    suspend fun mainPhoto(id: Int): User =
        appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/photos/$id/main"))

    // Бэкенд: GET /api/gifs/search?q= → GifSearch.
    suspend fun gifSearch(q: String): GifSearch =
        appJson.decodeFromJsonElement(GifSearch.serializer(), call("GET", "/api/gifs/search", query = mapOf("q" to q)))

    // Истории.
    // GET /api/stories/archive → свои сохранённые истории.
    suspend fun storyArchive(): List<Story> =
        appJson.decodeFromJsonElement(ListSerializer(Story.serializer()), call("GET", "/api/stories/archive"))
    // GET /api/stories/user/{id} → истории автора.
    suspend fun userStories(userId: Int): UserStories =
        appJson.decodeFromJsonElement(UserStories.serializer(), call("GET", "/api/stories/user/$userId"))
    // POST /api/stories/{id}/pin {pinned} → Story (зашить историю / снять зашитие).
    suspend fun pinStory(id: Int, pinned: Boolean): Story =
        appJson.decodeFromJsonElement(Story.serializer(), call("POST", "/api/stories/$id/pin", buildJsonObject { put("pinned", pinned) }))
    // PATCH /api/me {story_archive} → User (сохранять истории в личном архиве).
    suspend fun setStoryArchive(on: Boolean): User =
        appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me", buildJsonObject { put("story_archive", on) }))

    // Медиа/файлы/ссылки чата.
    suspend fun media(chatId: Int, kind: String): List<Message> =
        appJson.decodeFromJsonElement(ListSerializer(Message.serializer()), call("GET", "/api/chats/$chatId/media", query = mapOf("kind" to kind)))

    // Приватность номера: PATCH /api/me {phone_discoverable} → User.
    suspend fun setDiscoverable(value: Boolean): User =
        appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me", buildJsonObject { put("phone_discoverable", value) }))

    /*
     * Each method builds its request body or query, calls the endpoint, and decodes the JSON reply
     * with appJson.
     */
    // ── Contacts ──────────────────────────────────────────────────────────

    suspend fun matchContacts(phones: List<String>): List<ContactMatch> {
        // The numbers are sent exactly as passed, in one request whatever the list length.
        val body = buildJsonObject { put("phones", JsonArray(phones.map(::JsonPrimitive))) }
        return appJson.decodeFromJsonElement(ListSerializer(ContactMatch.serializer()),
            call("POST", "/api/contacts/match", body))
    }

    /**
     * A GET with no parameters whose reply decodes as a list of JoinedEntry.
     */
    suspend fun contactsJoined(): List<JoinedEntry> =
        appJson.decodeFromJsonElement(ListSerializer(JoinedEntry.serializer()),
            call("GET", "/api/contacts/joined"))

    /** Пуш — data-only. */
    suspend fun setPushToken(fcmToken: String) {
        // data_push is always true. The reply is discarded, so only failures are visible to the
        // caller.
        val body = buildJsonObject { put("fcm_token", fcmToken); put("data_push", true) }
        call("PUT", "/api/me/push-token", body)
    }

    // ── Users ─────────────────────────────────────────────────────────────

    suspend fun search(q: String): List<User> =
        appJson.decodeFromJsonElement(ListSerializer(User.serializer()),
            call("GET", "/api/users/search", query = mapOf("q" to q)))

    // ── Chats ─────────────────────────────────────────────────────────────

    suspend fun chats(): List<Chat> =
        appJson.decodeFromJsonElement(ListSerializer(Chat.serializer()), call("GET", "/api/chats"))

    /**
     * Fetches one chat by its chat id and decodes the reply object as Chat.
     */
    suspend fun chat(id: Int): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("GET", "/api/chats/$id"))

    /**
     * Takes a user id, not a chat id. The chat with that user comes back decoded as Chat.
     */
    suspend fun openChat(userId: Int): Chat {
        // user_id is the only field in the body.
        val body = buildJsonObject { put("user_id", userId) }
        return appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats", body))
    }

    // ── Messages ──────────────────────────────────────────────────────────

    suspend fun messages(chatId: Int, beforeId: Int? = null, afterId: Int? = null, limit: Int = 50, topicId: Int? = null): List<Message> =
        appJson.decodeFromJsonElement(ListSerializer(Message.serializer()),
            call("GET", "/api/chats/$chatId/messages",
                query = mapOf("before_id" to beforeId, "after_id" to afterId, "limit" to limit, "topic_id" to topicId)))

    /**
     * Builds the message body one field at a time. Optional fields are added only when set, so a
     * plain text message is just {"text":...,"client_id":...}. The reply decodes into the created
     * Message.
     */
    suspend fun send(chatId: Int, text: String, clientId: String, replyToId: Int? = null, uploadId: Int? = null, groupId: String? = null, silent: Boolean = false, sticker: String? = null, effect: String? = null, spoiler: Boolean = false, once: Boolean = false, gifUrl: String? = null, topicId: Int? = null, quote: String? = null, replyExt: ReplyExt? = null, dice: String? = null, sendAs: Int? = null): Message {
        val body = buildJsonObject {
            // send_as and dice are added only when non-null.
            sendAs?.let { put("send_as", it) }
            dice?.let { put("dice", it) }
            // topic_id goes out only for a positive id, so 0 or a negative value means no topic
            // field.
            if (topicId != null && topicId > 0) put("topic_id", topicId)
            // A null, empty or whitespace-only quote is dropped.
            if (!quote.isNullOrBlank()) put("quote", quote)
            // reply_ext is a nested object, for example {"chat_id":7,"message_id":42}.
            replyExt?.let {
                put("reply_ext", buildJsonObject {
                    put("chat_id", it.chatId)
                    put("message_id", it.messageId)
                })
            }
        // Flags are sent only when true, so false is expressed by leaving the field out. effect
        // and gif_url are sent only when non-null.
        if (effect != null) put("effect", effect); if (spoiler) put("spoiler", true); if (once) put("once", true); if (gifUrl != null) put("gif_url", gifUrl)
            // text is always present, even as an empty string.
            put("text", text)
            // client_id is always sent, whatever other fields are set.
            put("client_id", clientId)
            // reply_to_id, upload_id and group_id are each sent only when non-null.
            if (replyToId != null) put("reply_to_id", replyToId)
            if (uploadId != null) put("upload_id", uploadId)
            if (groupId != null) put("group_id", groupId)
            // silent appears only when true; sticker only when non-null.
            if (silent) put("silent", true); if (sticker != null) put("sticker", sticker)
        }
        return appJson.decodeFromJsonElement(Message.serializer(),
            call("POST", "/api/chats/$chatId/messages", body))
    }

    /**
     * The statistics window is fixed at 30 days through the days query value.
     */
    suspend fun chatStats(chatId: Int): ChatStats =
        appJson.decodeFromJsonElement(ChatStats.serializer(),
            call("GET", "/api/chats/$chatId/stats", query = mapOf("days" to 30)))

    /**
     * Overload without a chat id, searching across chats. It returns MsgHit entries rather than
     * Message.
     */
    suspend fun searchMessages(q: String): List<MsgHit> =
        appJson.decodeFromJsonElement(ListSerializer(MsgHit.serializer()), call("GET", "/api/chats/search/messages", query = mapOf("q" to q)))

    /**
     * Reads the ids array by hand instead of decoding a type.
     */
    suspend fun mentions(chatId: Int): List<Int> {
        // The cast throws ClassCastException when the reply is not an object.
        val o = call("GET", "/api/chats/$chatId/mentions") as JsonObject
        // A missing or non-array ids field gives an empty list, and items with no integer value
        // are skipped. For example, [3, "x", 5] yields [3, 5].
        return (o["ids"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull } ?: emptyList()
    }

    /**
     * seconds is sent as given, with no range check. The reply is discarded.
     */
    suspend fun setAutoDelete(chatId: Int, seconds: Int) {
        call("POST", "/api/chats/$chatId/auto-delete", buildJsonObject { put("seconds", seconds) })
    }

    // ── контакты ─────────────────────────────────────────────────────────
    /** Send a contact card for the given user. */
    suspend fun sendContact(chatId: Int, clientId: String, userId: Int): Message {
        // Uses the same messages endpoint as send, with contact_user_id and no text field.
        val b = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("client_id", clientId); put("contact_user_id", userId)
        })
        // Decodes the created message exactly as send does.
        return appJson.decodeFromJsonElement(Message.serializer(), b)
    }

    // ── резолвинг @username ──────────────────────────────────────────────
    suspend fun resolve(username: String): ResolvedName =
        appJson.decodeFromJsonElement(ResolvedName.serializer(), call("GET", "/api/resolve/$username"))

    // ── групповые звонки ─────────────────────────────────────────────────
    suspend fun groupCall(chatId: Int): GroupCallInfo? =
        appJson.decodeFromJsonElement(GcState.serializer(), call("GET", "/api/chats/$chatId/gcall")).call

    /**
     * audio is always true; only video depends on the argument.
     */
    suspend fun joinGroupCall(chatId: Int, video: Boolean): GcJoin =
        appJson.decodeFromJsonElement(GcJoin.serializer(),
            call("POST", "/api/chats/$chatId/gcall/join",
                buildJsonObject { put("audio", true); put("video", video) }))

    /**
     * Takes the group call id, not the chat id, because leaving is addressed under /api/gcalls.
     */
    suspend fun leaveGroupCall(id: Int) { call("POST", "/api/gcalls/$id/leave") }

    // ── боты ─────────────────────────────────────────────────────────────
    suspend fun myBots(): List<MyBot> =
        appJson.decodeFromJsonElement(ListSerializer(MyBot.serializer()),
            call("GET", "/api/bots"))

    /**
     * Both name and username are always sent. The reply decodes as the new MyBot.
     */
    suspend fun createBot(name: String, username: String): MyBot =
        appJson.decodeFromJsonElement(MyBot.serializer(),
            call("POST", "/api/bots", buildJsonObject { put("name", name); put("username", username) }))

    /**
     * A POST with no fields; the reply decodes as the whole MyBot record.
     */
    suspend fun newBotToken(id: Int): MyBot =
        appJson.decodeFromJsonElement(MyBot.serializer(), call("POST", "/api/bots/$id/token"))

    /**
     * The reply is discarded.
     */
    suspend fun deleteBot(id: Int) { call("DELETE", "/api/bots/$id") }

    /** Press an inline button, sending its callback data. */
    suspend fun pressButton(chatId: Int, messageId: Int, data: String) {
        // The button's callback string is sent unchanged. The reply is discarded.
        call("POST", "/api/chats/$chatId/messages/$messageId/callback",
            buildJsonObject { put("data", data) })
    }

    // ── сторис ───────────────────────────────────────────────────────────
    suspend fun stories(): List<StoryGroup> =
        appJson.decodeFromJsonElement(ListSerializer(StoryGroup.serializer()),
            call("GET", "/api/stories"))

    /**
     * Switches to Dispatchers.IO and delegates to the postStory overload that takes the same
     * values in a different order. onProgress, when given, receives two Long values.
     */
    suspend fun postStory(fileName: String, body: RequestBody, video: VideoMeta?,
                          caption: String, close: Boolean,
                          onProgress: ((Long, Long) -> Unit)? = null): Story =
        withContext(Dispatchers.IO) { postStory(fileName, onProgress, body, caption, close, video) }

    /**
     * viewStory(id) records a view only; viewStory(id, r) also sends a reaction.
     */
    suspend fun viewStory(id: Int, reaction: String? = null) {
        // Without a reaction, null is passed as the body and call sends the empty object. With
        // one, the body is {"reaction":...}.
        call("POST", "/api/stories/$id/view", reaction?.let { buildJsonObject { put("reaction", it) } })
    }

    // ---- Story viewers, close friends, polls, location, scheduled send ----
    suspend fun storyViewers(id: Int): List<StoryViewerItem> {
        // Decodes the viewers list from the raw element.
        val e = call("GET", "/api/stories/$id/viewers")
        return appJson.decodeFromJsonElement(ListSerializer(StoryViewerItem.serializer()), e)
    }
    /**
     * The reply is discarded.
     */
    suspend fun deleteStory(id: Int) { call("DELETE", "/api/stories/$id") }

    // Избранные для историй
    suspend fun closeFriends(): List<CloseFriendItem> {
        // A plain GET decoded into a list of CloseFriendItem.
        val e = call("GET", "/api/stories/close-friends")
        return appJson.decodeFromJsonElement(ListSerializer(CloseFriendItem.serializer()), e)
    }
    /**
     * The whole id list goes out in one PUT.
     */
    suspend fun setCloseFriends(ids: List<Int>) {
        // The ids go out as a JSON array of numbers under user_ids. The reply is discarded.
        call("PUT", "/api/stories/close-friends", buildJsonObject { put("user_ids", JsonArray(ids.map { JsonPrimitive(it) })) })
    }

    // Опросы
    suspend fun sendPoll(chatId: Int, clientId: String, question: String, options: List<String>,
                         anonymous: Boolean, multiple: Boolean, quiz: Boolean, correct: Int?, explanation: String?): Message {
        // Uses the messages endpoint, with the poll nested under poll next to client_id and no
        // text field.
        val e = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("client_id", clientId)
            put("poll", buildJsonObject {
                put("question", question)
                // Option strings keep list order.
                put("options", JsonArray(options.map { JsonPrimitive(it) }))
                put("anonymous", anonymous); put("multiple", multiple); put("quiz", quiz)
                // correct is sent only when given. explanation is always sent, as JSON null when
                // absent.
                if (correct != null) put("correct", correct)
                put("explanation", explanation)
            })
        })
        return appJson.decodeFromJsonElement(Message.serializer(), e)
    }
    /**
     * Several options can be sent in one call. The reply is the poll's updated state, not the
     * whole message.
     */
    suspend fun vote(chatId: Int, messageId: Int, options: List<Int>): PollState {
        val e = call("POST", "/api/chats/$chatId/messages/$messageId/vote", buildJsonObject {
            put("options", JsonArray(options.map { JsonPrimitive(it) }))
        })
        return appJson.decodeFromJsonElement(PollState.serializer(), e)
    }
    /**
     * A POST with no fields; the reply is the resulting PollState.
     */
    suspend fun closePoll(chatId: Int, messageId: Int): PollState {
        val e = call("POST", "/api/chats/$chatId/messages/$messageId/poll/close")
        return appJson.decodeFromJsonElement(PollState.serializer(), e)
    }

    // Геопозиция
    suspend fun sendLocation(chatId: Int, clientId: String, lat: Double, lng: Double, liveSeconds: Int): Message {
        // Uses the messages endpoint, with the coordinates nested under location.
        val e = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("client_id", clientId)
            // live_seconds is always sent, including 0.
            put("location", buildJsonObject { put("lat", lat); put("lng", lng); put("live_seconds", liveSeconds) })
        })
        return appJson.decodeFromJsonElement(Message.serializer(), e)
    }
    /**
     * lat and lng go out only when given. updateLocation(c, m, null, null, stop = true) therefore
     * sends {"stop":true}.
     */
    suspend fun updateLocation(chatId: Int, messageId: Int, lat: Double?, lng: Double?, stop: Boolean = false): Message {
        val e = call("POST", "/api/chats/$chatId/messages/$messageId/location", buildJsonObject {
            if (lat != null) put("lat", lat)
            if (lng != null) put("lng", lng)
            if (stop) put("stop", true)
        })
        return appJson.decodeFromJsonElement(Message.serializer(), e)
    }

    // Отложенные
    @Throws(ApiException::class)
    suspend fun sendLater(chatId: Int, text: String, sendAt: String, silent: Boolean, replyToId: Int?): ScheduledMsg {
        // Uses the messages endpoint with send_at in the body. The cast requires an object reply.
        val r = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("text", text); put("send_at", sendAt); put("silent", silent)
            if (replyToId != null) put("reply_to_id", replyToId)
        }) as JsonObject
        // A reply without scheduled throws ApiException with code 0. That is the same code used
        // for connection failures, so callers cannot tell the two apart by code alone.
        return appJson.decodeFromJsonElement(ScheduledMsg.serializer(), r["scheduled"] ?: throw ApiException(0, "Сервер не принял отложенное сообщение — обновите сервер"))
    }

    // ---- Send when online, transfer, import, scheduled, groups, channels ----
    // Отложенная отправка (когда собеседник будет в сети).
    suspend fun sendWhenOnline(chatId: Int, text: String, replyToId: Int? = null): ScheduledMsg? {
        // when_online is always true here, and reply_to_id is added only when given.
        val el = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("text", text)
            put("when_online", true)
            if (replyToId != null) put("reply_to_id", replyToId)
        })
        // Unlike sendLater, a missing scheduled field returns null instead of throwing. The cast
        // still requires an object reply.
        return (el as JsonObject)["scheduled"]?.let { appJson.decodeFromJsonElement(ScheduledMsg.serializer(), it) }
    }

    /**
     * The reply is the chat after the transfer.
     */
    suspend fun transferOwner(chatId: Int, userId: Int, password: String?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/$chatId/transfer", buildJsonObject {
            // password is added only when non-null.
            put("user_id", userId); if (password != null) put("password", password)
        }))

    // Импорт файла в чат chatId (выполняется в потоке IO).
    suspend fun importChat(chatId: Int, bytes: ByteArray, name: String): JsonObject =
        withContext(Dispatchers.IO) { importChat(name, bytes, chatId) }

    /**
     * Lists pending scheduled messages for one chat.
     */
    suspend fun scheduled(chatId: Int): List<ScheduledMsg> =
        appJson.decodeFromJsonElement(ListSerializer(ScheduledMsg.serializer()),
            call("GET", "/api/chats/$chatId/scheduled"))
    /**
     * Removes one scheduled entry by its own id within the chat. The reply is discarded.
     */
    suspend fun deleteScheduled(chatId: Int, id: Int) { call("DELETE", "/api/chats/$chatId/scheduled/$id") }
    /**
     * Sends a scheduled entry at once and returns the resulting Message.
     */
    suspend fun sendScheduledNow(chatId: Int, id: Int): Message =
        appJson.decodeFromJsonElement(Message.serializer(), call("POST", "/api/chats/$chatId/scheduled/$id/send"))

    // Создание/редактирование групп.
    suspend fun createGroup(title: String, memberIds: List<Int>): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/groups", buildJsonObject {
            // title is always sent.
            put("title", title)
            // member_ids keeps the caller's order.
            put("member_ids", JsonArray(memberIds.map { JsonPrimitive(it) }))
        }))
    /**
     * title and about are always sent. username is sent only when non-null, so an empty string is
     * still sent.
     */
    suspend fun editGroup(chatId: Int, title: String, about: String, username: String? = null): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("PATCH", "/api/chats/$chatId/group", buildJsonObject {
            put("title", title); put("about", about); if (username != null) put("username", username)
        }))

    // Каналы: создание, поиск, информация и вступление.
    suspend fun createChannel(title: String, about: String, username: String?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/channels", buildJsonObject {
            // username is skipped when null or blank, unlike editGroup, which sends any non-null
            // value.
            put("title", title); put("about", about); if (!username.isNullOrBlank()) put("username", username)
        }))
    /**
     * The query text goes in q, encoded by addQueryParameter.
     */
    suspend fun searchChannels(q: String): List<InviteInfo> =
        appJson.decodeFromJsonElement(ListSerializer(InviteInfo.serializer()), call("GET", "/api/channels/search", query = mapOf("q" to q)))
    /**
     * The username is placed in the path as given, without escaping.
     */
    suspend fun channelInfo(username: String): InviteInfo =
        appJson.decodeFromJsonElement(InviteInfo.serializer(), call("GET", "/api/channels/$username"))
    /**
     * Shares joined with joinInvite, so both joins handle the same two reply shapes.
     */
    suspend fun joinChannel(username: String): Chat? = joined(call("POST", "/api/channels/$username/join"))
    // null, если сервер ответил {"requested": true} (заявка отправлена); иначе ответ — сам чат.
    private fun joined(e: JsonElement): Chat? {
        // A non-object reply skips the requested check and goes straight to decoding.
        val o = e as? JsonObject
        // Only a requested value that reads as boolean true returns null. false or a missing field
        // means the reply is the chat itself.
        return if (o != null && o["requested"]?.jsonPrimitive?.booleanOrNull == true) null
        else appJson.decodeFromJsonElement(Chat.serializer(), e)
    }

    // Аватарка группы (выполняется в потоке IO).
    suspend fun groupAvatar(chatId: Int, jpeg: ByteArray): Chat =
        withContext(Dispatchers.IO) { groupAvatar(jpeg, chatId) }

    // Group member, ban, chat log, comment and invite requests. Each function calls the
    // server through the shared call function and decodes the JSON reply with appJson.
    // ---------- Участники ----------

    /**
     * Список участников группы с ролями. `GET /api/chats/{id}/members`.
     */
    suspend fun members(chatId: Int): List<GroupMember> =
        appJson.decodeFromJsonElement<List<GroupMember>>(call("GET", "/api/chats/$chatId/members"))

    /**
     * Добавить участников. `POST /api/chats/{id}/members`.
     */
    suspend fun addMembers(chatId: Int, ids: List<Int>): List<GroupMember> =
        appJson.decodeFromJsonElement<List<GroupMember>>(
            call(
                "POST",
                "/api/chats/$chatId/members",
                buildJsonObject { put("user_ids", JsonArray(ids.map { JsonPrimitive(it) })) },
            )
        )

    /**
     * Удалить участника из группы. `DELETE /api/chats/{id}/members/{uid}`.
     * По умолчанию просто исключает; с [ban]=true — банит.
     */
    suspend fun removeMember(chatId: Int, userId: Int, ban: Boolean = false) {
        // ban=true is added to the query only when ban is set. A plain removal sends no query.
        call("DELETE", "/api/chats/$chatId/members/$userId", query = if (ban) mapOf("ban" to "true") else emptyMap())
    }

    /**
     * Поменять роль/титул участника. `PATCH /api/chats/{id}/members/{uid}`.
     * Список участников возвращается заново.
     */
    suspend fun setRole(chatId: Int, userId: Int, role: String, rights: List<String>? = null, title: String? = null): List<GroupMember> =
        appJson.decodeFromJsonElement<List<GroupMember>>(
            call(
                "PATCH",
                "/api/chats/$chatId/members/$userId",
                buildJsonObject {
                    // role is always sent. rights is added only when non-null, so an empty list
                    // sends [] while null leaves the field out.
                    put("role", role)
                    if (rights != null) put("rights", JsonArray(rights.map { JsonPrimitive(it) }))
                    // title is added only when non-null.
                    if (title != null) put("title", title)
                },
            )
        )

    // ---------- Настройки группы ----------

    /**
     * Настройки группы. `PATCH /api/chats/{id}/group`.
     * Возвращает обновлённый чат.
     */
    suspend fun groupSettings(chatId: Int, values: Map<String, Any>): Chat =
        appJson.decodeFromJsonElement<Chat>(
            call(
                "PATCH",
                "/api/chats/$chatId/group",
                buildJsonObject {
                    // Boolean and Int values keep their JSON type. Anything else, such as a Long
                    // or an enum, is sent as its toString text, so 5L becomes "5".
                    values.forEach { (k, v) ->
                        when (v) {
                            is Boolean -> put(k, v)
                            is Int -> put(k, v)
                            else -> put(k, v.toString())
                        }
                    }
                },
            )
        )

    // ---------- Баны ----------

    suspend fun bans(chatId: Int): List<BanEntry> =
        appJson.decodeFromJsonElement<List<BanEntry>>(call("GET", "/api/chats/$chatId/bans"))

    /**
     * Lifting a ban is a DELETE on the ban entry. The reply is discarded.
     */
    suspend fun unban(chatId: Int, userId: Int) {
        call("DELETE", "/api/chats/$chatId/bans/$userId")
    }

    // ---------- Журнал ----------

    suspend fun chatLog(chatId: Int): List<ChatLogEntry> =
        appJson.decodeFromJsonElement<List<ChatLogEntry>>(call("GET", "/api/chats/$chatId/log"))

    // ---------- Комментарии ----------

    suspend fun comments(chatId: Int, postId: Int): CommentsPage =
        appJson.decodeFromJsonElement<CommentsPage>(call("GET", "/api/chats/$chatId/messages/$postId/comments"))

    /**
     * Отправить комментарий к посту. `POST /api/chats/{id}/messages` с полем comment_to.
     */
    suspend fun sendComment(chatId: Int, postId: Int, text: String, clientId: String): Message =
        appJson.decodeFromJsonElement<Message>(
            call(
                "POST",
                "/api/chats/$chatId/messages",
                buildJsonObject {
                    // postId goes in the body as comment_to, while chatId selects the path.
                    put("text", text)
                    put("client_id", clientId)
                    put("comment_to", postId)
                },
            )
        )

    // ---------- Инвайт-ссылки ----------

    /**
     * Пригласительный токен. `GET /api/chats/{id}/invite`.
     */
    suspend fun invite(chatId: Int): InviteToken =
        appJson.decodeFromJsonElement<InviteToken>(call("GET", "/api/chats/$chatId/invite"))

    /**
     * Перевыпустить токен. `POST /api/chats/{id}/invite/reset`.
     */
    suspend fun resetInvite(chatId: Int): InviteToken =
        appJson.decodeFromJsonElement<InviteToken>(call("POST", "/api/chats/$chatId/invite/reset"))

    // ---- invites ----
    suspend fun inviteInfo(token: String): InviteInfo =
        appJson.decodeFromJsonElement(InviteInfo.serializer(), call("GET", "/api/invite/$token"))

    /**
     * Uses the same null-on-request rule as joinChannel, through joined.
     */
    suspend fun joinInvite(token: String): Chat? =
        joined(call("POST", "/api/invite/$token/join"))

    // ---- chats ----
    suspend fun setChatTheme(chatId: Int, pattern: String, color: String, forBoth: Boolean): ChatTheme? {
        val body = buildJsonObject {
            // for_both is always sent, true or false.
            put("pattern", pattern); put("color", color); put("for_both", forBoth)
        }
        // A non-object reply or a missing theme gives null through the safe calls. An explicit
        // JSON null theme is also mapped to null before any decode.
        return (call("PUT", "/api/chats/$chatId/theme", body) as? JsonObject)?.get("theme")
            ?.let { if (it is JsonNull) null else appJson.decodeFromJsonElement(ChatTheme.serializer(), it) }
    }

    /**
     * on is always sent. The reply is the updated chat.
     */
    suspend fun setAnonymous(chatId: Int, on: Boolean): Chat = appJson.decodeFromJsonElement(
        Chat.serializer(), call("POST", "/api/chats/$chatId/anonymous",
            buildJsonObject { put("on", on) })
    )

    /**
     * A GET decoded into a list of SendAsOption.
     */
    suspend fun sendAsOptions(chatId: Int): List<SendAsOption> = appJson.decodeFromJsonElement(
        kotlinx.serialization.builtins.ListSerializer(SendAsOption.serializer()),
        call("GET", "/api/chats/$chatId/send-as")
    )

    /**
     * A GET decoded into a list of InviteInfo, the same type used by channel search.
     */
    suspend fun similarChannels(chatId: Int): List<InviteInfo> = appJson.decodeFromJsonElement(
        kotlinx.serialization.builtins.ListSerializer(InviteInfo.serializer()),
        call("GET", "/api/chats/$chatId/similar")
    )

    /**
     * Stores a target language per chat through the settings PATCH, whereas translate always asks
     * for ru.
     */
    suspend fun setTranslateTo(chatId: Int, lang: String): Chat {
        // translate_to is the only field in the body.
        val body = buildJsonObject { put("translate_to", lang) }
        return appJson.decodeFromJsonElement(Chat.serializer(),
            call("PATCH", "/api/chats/$chatId/settings", body))
    }

    /**
     * ids are sent as a message_ids array together with the chat id and target language.
     */
    suspend fun translateBatch(chatId: Int, ids: List<Int>, to: String): Map<String, TrResult> {
        val body = buildJsonObject {
            put("chat_id", chatId); put("to", to)
            put("message_ids", JsonArray(ids.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
        // JSON object keys are strings, so the result map is keyed by String even though the ids
        // sent are Ints.
        return appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.MapSerializer(String.serializer(), TrResult.serializer()),
            call("POST", "/api/translate/batch", body)
        )
    }

    /**
     * Delegates to the uploadWallpaper overload with chatId moved to the end. No dispatcher switch
     * is made in this method.
     */
    suspend fun uploadWallpaper(chatId: Int, jpeg: ByteArray, dim: Int, blur: Boolean): ChatTheme? =
        uploadWallpaper(jpeg, dim, blur, chatId)

    /**
     * Handles the reply in the same theme-or-null way as setChatTheme.
     */
    suspend fun deleteWallpaper(chatId: Int): ChatTheme? =
        (call("DELETE", "/api/chats/$chatId/wallpaper") as? JsonObject)?.get("theme")
            ?.let { if (it is JsonNull) null else appJson.decodeFromJsonElement(ChatTheme.serializer(), it) }

    /**
     * Goes through download because the reply is a file, which is returned as raw bytes rather
     * than JSON. format is interpolated into the query string as given.
     */
    suspend fun exportChat(chatId: Int, format: String): ByteArray =
        download("/api/chats/$chatId/export?format=$format")

    /**
     * id is interpolated into the path as given.
     */
    suspend fun mySticker(id: String): StickerPack = appJson.decodeFromJsonElement(
        StickerPack.serializer(), call("GET", "/api/stickers/my/$id")
    )

    // ---- My sticker sets, clear/delete, privacy exceptions, readers, restrict, look, quick replies ----
    /** Create a named sticker pack. */
    suspend fun createStickerSet(title: String): StickerPack {
        // Only title is sent. The reply is the new pack.
        val element: JsonElement = call("POST", "/api/stickers/my", buildJsonObject { put("title", title) })
        return appJson.decodeFromJsonElement<StickerPack>(element)
    }

    /**
     * n identifies the set in the path. Only title is sent, and the updated pack comes back.
     */
    suspend fun renameStickerSet(n: String, title: String): StickerPack {
        val element: JsonElement = call("PATCH", "/api/stickers/my/$n", buildJsonObject { put("title", title) })
        return appJson.decodeFromJsonElement<StickerPack>(element)
    }

    /**
     * The reply is discarded.
     */
    suspend fun deleteStickerSet(n: String) { call("DELETE", "/api/stickers/my/$n") }

    /** Remove one sticker from my set; returns the updated set. */
    suspend fun removeMySticker(n: String, stickerNum: String): StickerPack {
        // Both identifiers are interpolated into the path as given.
        val element: JsonElement = call("DELETE", "/api/stickers/my/$n/stickers/$stickerNum")
        return appJson.decodeFromJsonElement<StickerPack>(element)
    }

    // ── Чаты: очистка / удаление группы ──
    /** Clear a chat, for everyone or just me, optionally deleting it. */
    suspend fun clearChat(chatId: Int, forAll: Boolean, deleteChat: Boolean) { call("POST", "/api/chats/$chatId/clear", buildJsonObject { put("for_all", forAll); put("delete_chat", deleteChat) }) }
    /** Delete a group chat. */
    suspend fun deleteGroup(chatId: Int) { call("DELETE", "/api/chats/$chatId/group") }

    // ── Приватность: исключения + прочитавшие ──
    /** Per-category privacy exceptions, keyed by category. */
    suspend fun privacyExceptions(): Map<String, PrivacyEx> {
        // The reply object is decoded as a map from category key to PrivacyEx.
        val element: JsonElement = call("GET", "/api/me/privacy/exceptions")
        return appJson.decodeFromJsonElement<Map<String, PrivacyEx>>(element)
    }
    /**
     * Both lists are sent in full on each call, and an empty list goes out as []. key is placed in
     * the path as given.
     */
    suspend fun setPrivacyExceptions(key: String, allow: List<Int>, deny: List<Int>) { call("PUT", "/api/me/privacy/exceptions/$key", buildJsonObject { put("allow", JsonArray(allow.map { JsonPrimitive(it) })); put("deny", JsonArray(deny.map { JsonPrimitive(it) })) }) }
    /** Who read this message. */
    suspend fun readers(chatId: Int, messageId: Int): Readers {
        // Decodes the readers reply into Readers.
        val element: JsonElement = call("GET", "/api/chats/$chatId/messages/$messageId/readers")
        return appJson.decodeFromJsonElement<Readers>(element)
    }

    // ── Инструменты: read-only / запрет медиа ──
    suspend fun restrict(chatId: Int, userId: Int, hours: Int? = null, forever: Boolean = false, noMedia: Boolean? = null) {
        // Each option is sent only when set: hours as read_only_hours, forever only when true, and
        // noMedia as given. restrict(c, u, noMedia = false) sends {"no_media":false}.
        call("POST", "/api/chats/$chatId/members/$userId/restrict", buildJsonObject { if (hours != null) put("read_only_hours", hours); if (forever) put("forever", true); if (noMedia != null) put("no_media", noMedia) })
    }

    // ── Профиль: статус-эмодзи + цвет имени ──
    suspend fun setLook(emoji: String? = null, hours: Int? = null, color: String? = null): User {
        // Only non-null arguments are sent: emoji as emoji_status, hours as status_hours, and
        // color as is. A call with only a color sends just the color field.
        val element: JsonElement = call("PATCH", "/api/me/look", buildJsonObject { if (emoji != null) put("emoji_status", emoji); if (hours != null) put("status_hours", hours); if (color != null) put("color", color) })
        return appJson.decodeFromJsonElement<User>(element)
    }

    // ── Быстрые ответы + бизнес-аккаунт ──
    suspend fun quickReplies(): List<QuickReplyItem> {
        // Decodes the list of saved quick replies.
        val element: JsonElement = call("GET", "/api/me/quick-replies")
        return appJson.decodeFromJsonElement<List<QuickReplyItem>>(element)
    }
    /** Creates a quick reply when [id] is null, otherwise updates it. */
    suspend fun saveQuickReply(id: Int?, shortcut: String, text: String): QuickReplyItem {
        // path holds the HTTP method: POST when id is null, PATCH otherwise.
        val path = if (id == null) "POST" else "PATCH"
        // The id is appended only for an update, so id 7 gives PATCH /api/me/quick-replies/7. The
        // body is the same in both cases.
        val element: JsonElement = call(path, "/api/me/quick-replies" + if (id == null) "" else "/$id", buildJsonObject { put("shortcut", shortcut); put("text", text) })
        return appJson.decodeFromJsonElement<QuickReplyItem>(element)
    }
    /**
     * The reply is discarded.
     */
    suspend fun deleteQuickReply(id: Int) { call("DELETE", "/api/me/quick-replies/$id") }
    /**
     * Returns the current business configuration, decoded as BusinessCfg.
     */
    suspend fun business(): BusinessCfg {
        val element: JsonElement = call("GET", "/api/me/business")
        return appJson.decodeFromJsonElement<BusinessCfg>(element)
    }

    /*
     * Each method makes one call() under /api and, where it returns a value, decodes the JSON reply
     * with appJson.
     */
    // бизнес-настройки
    suspend fun saveBusiness(b: BusinessCfg): BusinessCfg =
        appJson.decodeFromJsonElement(BusinessCfg.serializer(),
            call("PUT", "/api/me/business", appJson.encodeToJsonElement(BusinessCfg.serializer(), b)))

    // Mini App бота
    suspend fun openWebApp(botId: Int, url: String, chatId: Int?, messageId: Int?): WebAppOpen {
        // url is always sent.
        val raw = call("POST", "/api/bots/$botId/webapp", buildJsonObject {
            put("url", url)
            // chat_id and message_id are each added only when non-null.
            if (chatId != null) put("chat_id", chatId)
            if (messageId != null) put("message_id", messageId)
        })
        // Decodes the reply into WebAppOpen.
        return appJson.decodeFromJsonElement(WebAppOpen.serializer(), raw)
    }
    /**
     * The data string is sent unchanged. The reply is discarded.
     */
    suspend fun webAppData(botId: Int, data: String) {
        call("POST", "/api/bots/$botId/webapp/data", buildJsonObject { put("data", data) })
    }

    // пригласительные ссылки группы
    suspend fun inviteLinks(chatId: Int): List<InviteLinkInfo> =
        appJson.decodeFromJsonElement(ListSerializer(InviteLinkInfo.serializer()),
            call("GET", "/api/chats/$chatId/invite-links"))
    /**
     * Creates a link and returns the InviteLinkInfo decoded from the reply.
     */
    suspend fun createInviteLink(chatId: Int, title: String, expireHours: Int?, limit: Int, approval: Boolean): InviteLinkInfo =
        appJson.decodeFromJsonElement(InviteLinkInfo.serializer(),
            call("POST", "/api/chats/$chatId/invite-links", buildJsonObject {
                put("title", title)
                // expire_hours is omitted when null.
                if (expireHours != null) put("expire_hours", expireHours)
                // usage_limit and approval are always sent; 0 is passed through unchanged.
                put("usage_limit", limit)
                put("approval", approval)
            }))
    /**
     * Revoking is a PATCH that sets revoked, which is separate from the DELETE in
     * deleteInviteLink.
     */
    suspend fun revokeInviteLink(chatId: Int, id: Int) {
        call("PATCH", "/api/chats/$chatId/invite-links/$id", buildJsonObject { put("revoked", true) })
    }
    /**
     * The reply is discarded.
     */
    suspend fun deleteInviteLink(chatId: Int, id: Int) {
        call("DELETE", "/api/chats/$chatId/invite-links/$id")
    }
    /**
     * Lists who joined through one link, addressed by chat id and link id.
     */
    suspend fun inviteJoined(chatId: Int, id: Int): List<InviteJoined> =
        appJson.decodeFromJsonElement(ListSerializer(InviteJoined.serializer()),
            call("GET", "/api/chats/$chatId/invite-links/$id/joined"))

    // разрешённые реакции группы
    suspend fun setReactions(chatId: Int, list: List<String>?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(),
            call("PATCH", "/api/chats/$chatId/group", buildJsonObject {
                // null sends reactions_all: true. A list, even an empty one, is sent as reactions,
                // so setReactions(c, emptyList()) sends {"reactions":[]}.
                if (list == null) put("reactions_all", true)
                else put("reactions", JsonArray(list.map { JsonPrimitive(it) }))
            }))

    // делиться папкой чатов
    suspend fun shareFolder(id: Int): FolderShare =
        appJson.decodeFromJsonElement(FolderShare.serializer(),
            call("POST", "/api/folders/$id/share", buildJsonObject {}))
    /**
     * The token is placed in the path as given.
     */
    suspend fun folderLink(token: String): FolderLinkInfo =
        appJson.decodeFromJsonElement(FolderLinkInfo.serializer(),
            call("GET", "/api/folders/link/$token"))
    /**
     * The chosen chat ids are sent as a chat_ids array. The reply is discarded.
     */
    suspend fun addFolderLink(token: String, ids: List<Int>) {
        call("POST", "/api/folders/link/$token/add", buildJsonObject {
            // ids keep the caller's order.
            put("chat_ids", JsonArray(ids.map { JsonPrimitive(it) }))
        })
    }

    // темы (форум-чаты)
    suspend fun topics(chatId: Int): List<Topic> =
        appJson.decodeFromJsonElement(ListSerializer(Topic.serializer()), call("GET", "/api/chats/$chatId/topics"))
    /**
     * title and emoji are always sent.
     */
    suspend fun createTopic(chatId: Int, title: String, emoji: String): Topic =
        appJson.decodeFromJsonElement(Topic.serializer(),
            call("POST", "/api/chats/$chatId/topics", buildJsonObject { put("title", title); put("emoji", emoji) }))

    /*
     * The token is a supplier, so the uploads here read it again for each request they build.
     */
    // Топики форум-чата
    suspend fun editTopic(chatId: Int, id: Int, title: String? = null,
                          emoji: String? = null, closed: Boolean? = null): Topic {
        // Only non-null arguments are sent. editTopic(c, 3, closed = true) sends {"closed":true}.
        val body = buildJsonObject {
            title?.let { put("title", it) }; emoji?.let { put("emoji", it) }
            closed?.let { put("closed", it) }
        }
        return appJson.decodeFromJsonElement(Topic.serializer(),
            call("PATCH", "/api/chats/$chatId/topics/$id", body))
    }
    /**
     * The reply is discarded.
     */
    suspend fun deleteTopic(chatId: Int, id: Int) {
        call("DELETE", "/api/chats/$chatId/topics/$id")
    }

    // Заявки на вступление
    suspend fun joinRequests(chatId: Int): List<JoinRequest> =
        appJson.decodeFromJsonElement(ListSerializer(JoinRequest.serializer()),
            call("GET", "/api/chats/$chatId/join-requests"))
    /**
     * approve selects the last path segment, approve or decline. The body is only the empty
     * object.
     */
    suspend fun decideJoin(chatId: Int, userId: Int, approve: Boolean) {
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
                       edit: VideoEdit? = null): UploadResponse =
        upload(fileName, onProgress, body, chatId, asFile, video, voice, round, edit)

    /**
     * Adds optional form fields to a multipart builder that the caller owns and later builds;
     * uploadFinish uses it this way. Each field is added only when its value is set, so a plain
     * file upload adds nothing.
     */
    internal fun uploadParams(
        b: okhttp3.MultipartBody.Builder,
        asFile: Boolean,
        video: VideoMeta?,
        voice: Attachment?,
        round: Boolean,
        edit: VideoEdit? = null
    ) {
        // Параметры видео-редактора (обрезка/сжатие) передаются полями формы.
        if (edit != null) {
            // A start of 0.0 or less is not sent. Values are written with Double's toString, so
            // 1.5 becomes "1.5".
            if (edit.start > 0.0) b.addFormDataPart("trim_start", "" + edit.start)
            if (edit.end != null) b.addFormDataPart("trim_end", "" + edit.end)
            // quality is sent as the given string when non-null.
            if (edit.quality != null) b.addFormDataPart("quality", edit.quality)
        }
        // as_file and round are added only when true, with the text value "true".
        if (asFile) b.addFormDataPart("as_file", "true")
        if (round) b.addFormDataPart("round", "true")
        // A voice note adds voice=true, an optional duration, and the waveform.
        if (voice != null) {
            b.addFormDataPart("voice", "true")
            voice.duration?.let { b.addFormDataPart("duration", "$it") }
            // The waveform is joined into bracketed text, so the values 0, 5 and 12 become
            // "[0,5,12]".
            b.addFormDataPart(
                "waveform",
                voice.waveform.joinToString(",", prefix = "[", postfix = "]")
            )
        }
        // When both voice and video carry a duration, two duration parts are added, the voice one
        // first.
        if (video != null) {
            // The thumbnail becomes a file part named thumb.jpg with image/jpeg type.
            if (video.thumb != null) b.addFormDataPart(
                "thumb", "thumb.jpg",
                video.thumb.toRequestBody("image/jpeg".toMediaType())
            )
            // duration, width and height are each added only when non-null.
            if (video.duration != null) b.addFormDataPart("duration", "${video.duration}")
            if (video.width != null) b.addFormDataPart("width", "${video.width}")
            if (video.height != null) b.addFormDataPart("height", "${video.height}")
        }
    }

    // Загрузка больших файлов по частям: init → PUT кусками с
    // подтверждением offset → finish.

    /** init сессии: имя/размер/mime → токен. */
    suspend fun uploadInit(chatId: Int, name: String, size: Long, mime: String?): String {
        // The name, size and optional type are sent together to open the session.
        val body = buildJsonObject {
            // size is a Long, so a size above Int.MAX_VALUE can be declared. content_type is added
            // only when mime is known.
            put("name", name); put("size", size); mime?.let { put("content_type", it) }
        }
        // The returned token names the session in uploadStatus, uploadChunk and uploadFinish. A
        // missing token throws NullPointerException.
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
            val request = Request.Builder()
                .url("$baseUrl/api/chats/uploads/$token?offset=$offset")
                .put(data.toRequestBody("application/octet-stream".toMediaType()))
                .apply { this@Api.token()?.let { header("Authorization", "Bearer $it") } }
            (execute(request) as JsonObject)["offset"]!!.jsonPrimitive.long
        }

    /** finish: сборка во вложение чата (параметры — как в [uploadParams]). */
    suspend fun uploadFinish(token: String, asFile: Boolean = false, video: VideoMeta? = null,
                             voice: Attachment? = null, round: Boolean = false, edit: VideoEdit? = null): UploadResponse =
        withContext(Dispatchers.IO) {
            // The extra _=1 field gives the form at least one part even when no option is set.
            // OkHttp's MultipartBody.Builder.build throws on an empty form.
            val b = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("_", "1")
            // Adds the same optional fields that uploadParams writes for any other upload.
            uploadParams(b, asFile, video, voice, round, edit)
            val request = Request.Builder()
                .url("$baseUrl/api/chats/uploads/$token/finish")
                .post(b.build())
                .apply { this@Api.token()?.let { header("Authorization", "Bearer $it") } }
            // The finished upload decodes into UploadResponse.
            appJson.decodeFromJsonElement(UploadResponse.serializer(), execute(request))
        }

    // Черновик сообщения сохраняется на сервере.
    suspend fun saveDraft(chatId: Int, text: String) {
        // An empty text is still sent.
        val body = buildJsonObject { put("text", text) }
        // The draft is sent with PUT. The reply is discarded.
        call("PUT", "/api/chats/$chatId/draft", body)
    }

    // ---- Edit/delete message, report, read, calls, common groups, sessions, account deletion ----
    // ── Редактировать своё сообщение ────────────────────────────────────────
    suspend fun editMessage(chatId: Int, messageId: Int, text: String): Message =
        appJson.decodeFromJsonElement(
            Message.serializer(),
            call("PATCH", "/api/chats/$chatId/messages/$messageId", buildJsonObject { put("text", text) })
        )

    // ── Удалить сообщение с чекбоксом «для всех» ────────────────────────────
    suspend fun deleteMessage(chatId: Int, messageId: Int, forAll: Boolean) {
        // for_all travels in the query as true or false, because the DELETE body is only the empty
        // object.
        call("DELETE", "/api/chats/$chatId/messages/$messageId", query = mapOf("for_all" to forAll))
    }

    // ── Пожаловаться ────────────────────────────────────────────────────────
    suspend fun report(t: ReportTarget, reason: String, comment: String) {
        // Only the ids present in the target are sent, so a user report can carry user_id alone.
        // reason and comment are always sent.
        val body = buildJsonObject {
            t.chatId?.let { put("chat_id", it) }
            t.messageId?.let { put("message_id", it) }
            t.userId?.let { put("user_id", it) }
            put("reason", reason)
            put("comment", comment)
        }
        // The reply is discarded.
        call("POST", "/api/reports", body)
    }

    /** Отметить сообщения чата прочитанными до messageId. */
    suspend fun read(chatId: Int, messageId: Int) {
        // The message id is the only field in the body. The reply is discarded.
        call("POST", "/api/chats/$chatId/read", buildJsonObject { put("message_id", messageId) })
    }

    // ── Звонки ──────────────────────────────────────────────────────────────

    suspend fun startCall(chatId: Int, video: Boolean = false): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(),
            call("POST", "/api/calls", buildJsonObject {
                // chat_id is always sent; video only when true.
                put("chat_id", chatId)
                if (video) put("video", true)
            }))

    /**
     * Accepting, declining and ending all return the call's state as CallResponse.
     */
    suspend fun acceptCall(id: Int): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("POST", "/api/calls/$id/accept"))

    /**
     * Same reply shape as acceptCall.
     */
    suspend fun declineCall(id: Int): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("POST", "/api/calls/$id/decline"))

    /**
     * Same reply shape as acceptCall.
     */
    suspend fun endCall(id: Int): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("POST", "/api/calls/$id/end"))

    /** Активный звонок. */
    suspend fun activeCall(): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("GET", "/api/calls/active"))

    /** Недавние звонки. */
    suspend fun recentCalls(): List<CallInfo> =
        appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(CallInfo.serializer()),
            call("GET", "/api/calls"),
        )

    /** Общие группы с пользователем. */
    suspend fun commonGroups(userId: Int): List<Chat> =
        appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(Chat.serializer()),
            call("GET", "/api/users/$userId/common-groups"),
        )

    // ── Мои устройства (сессии) ─────────────────────────────────────────────

    /** Список моих сессий. */
    suspend fun sessions(): List<SessionInfo> =
        appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(SessionInfo.serializer()),
            call("GET", "/api/me/sessions"),
        )

    /** Завершить сессию по id. */
    suspend fun endSession(id: Int) { call("DELETE", "/api/me/sessions/$id") }

    /** Завершить все кроме текущей. */
    suspend fun endOtherSessions() { call("DELETE", "/api/me/sessions") }

    // ── Удаление аккаунта из приложения ─────────────────────────────────────
    // requestDelete возвращает замаскированный e-mail из поля "email_masked"
    // (или null), deleteAccount отправляет полученный код.
    suspend fun requestDelete(): String? {
        // A POST with no fields. Only one field of the reply is read.
        val r = call("POST", "/api/me/delete/request")
        // A non-object reply, or a missing or null email_masked, gives null.
        return (r as? JsonObject)?.get("email_masked")?.jsonPrimitive?.contentOrNull
    }

    suspend fun deleteAccount(code: String) {
        // body is passed by name because query sits between it and path in call's parameters.
        call("POST", "/api/me/delete", body = buildJsonObject { put("code", code) })
    }

    /** Имя устройства: производитель, модель и версия Android, не длиннее 100 символов. */
    private fun deviceName(): String {
        // The first letter is upper-cased so a lowercase manufacturer string still reads as a
        // name. orEmpty keeps a null value from reaching the string template.
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the maker when the model already starts with it. Maker Foo with model
        // Foo X1 gives Foo X1, and with model X1 gives Foo X1.
        val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        // trim then take(100) caps the full label, including the separator and the Android
        // release, at 100 characters.
        return "$name · Android ${Build.VERSION.RELEASE}".trim().take(100)
    }
}
