package ru.velbevan.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Api {



    /** Разовая отметка сообщения: done=true ставит её, done=false — снимает;
     *  возвращает обновлённое вложение. */
    suspend fun openOnce(chatId: Int, messageId: Int, done: Boolean): Attachment {
        val b = buildJsonObject { put("done", done) }
        // Throws if the response is not an object or has no "attachment" field.
        return appJson.decodeFromJsonElement(Attachment.serializer(),
            (call("POST", "/api/chats/$chatId/messages/$messageId/once", b) as JsonObject)["attachment"]!!)
    }


    /** Возможности сервера. */
    suspend fun features(): Features = appJson.decodeFromJsonElement(
        Features.serializer(), call("GET", "/api/features"))

    suspend fun translate(chatId: Int, messageId: Int): Translation {
        // The target language is always "ru"; callers cannot choose another.
        val body = buildJsonObject { put("chat_id", chatId); put("message_id", messageId); put("to", "ru") }
        return appJson.decodeFromJsonElement(Translation.serializer(), call("POST", "/api/translate", body))
    }

    suspend fun transcribe(chatId: Int, messageId: Int): String =
        (call("POST", "/api/chats/$chatId/messages/$messageId/transcribe") as JsonObject)["text"]!!
            .jsonPrimitive.content

    /** Сохранённые GIF текущего пользователя. */
    suspend fun gifs(): List<SavedGif> = appJson.decodeFromJsonElement(
        kotlinx.serialization.builtins.ListSerializer(SavedGif.serializer()), call("GET", "/api/gifs"))

    suspend fun saveGif(url: String, width: Int?, height: Int?) {
        call("POST", "/api/gifs", buildJsonObject {
            // A null width or height is written as an explicit JSON null, not omitted.
            put("url", url); put("width", width); put("height", height)
        })
    }

    /**
     * The url travels as a query parameter because this DELETE call sends no body.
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
        val el = call("GET", "/api/chats/$chatId/messages/$messageId")
        val msg = appJson.decodeFromJsonElement(Message.serializer(), el)
        // The cast is safe, so a non-object response or a missing or JSON-null sender_name yields
        // an empty string rather than an exception; the message itself comes from the same
        // element.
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
                    // mute_for is sent only when positive; null, zero or a negative value omits
                    // it, so the request carries no term.
                    if (forSeconds != null && forSeconds > 0) put("mute_for", forSeconds) }))

    /** Настройки уведомлений. null-поле = не трогать. */
    suspend fun setNotify(privateN: Boolean? = null, groups: Boolean? = null, channels: Boolean? = null): User =
        setNotify(mapOf("private" to privateN, "groups" to groups, "channels" to channels))

    /** То же, но с произвольным набором полей. */
    suspend fun setNotify(values: Map<String, Boolean?>): User =
        appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me/notify",
            buildJsonObject { values.forEach { (k, v) -> if (v != null) put(k, v) } }))

    suspend fun qrInfo(token: String): QrInfo =
        appJson.decodeFromJsonElement(QrInfo.serializer(),
            call("GET", "/api/auth/qr/info", query = mapOf("token" to token)))

    /**
     * The response is ignored; failures surface only as exceptions from call.
     */
    suspend fun qrApprove(token: String) { call("POST", "/api/auth/qr/approve", buildJsonObject { put("token", token) }) }
}
