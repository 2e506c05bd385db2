package ru.velbevan.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each method builds its request body or query, calls the endpoint, and decodes the JSON reply
 * with appJson.
 */
class Api(baseUrl: String) {

    // ── Contacts ──────────────────────────────────────────────────────────

    suspend fun matchContacts(phones: List<String>): List<ContactMatch> {
        // Each phone goes as a JSON string; an empty list sends an empty array.
        val body = buildJsonObject { put("phones", JsonArray(phones.map(::JsonPrimitive))) }
        return appJson.decodeFromJsonElement(ListSerializer(ContactMatch.serializer()),
            call("POST", "/api/contacts/match", body))
    }

    suspend fun contactsJoined(): List<JoinedEntry> =
        appJson.decodeFromJsonElement(ListSerializer(JoinedEntry.serializer()),
            call("GET", "/api/contacts/joined"))

    /** Пуш — data-only. */
    suspend fun setPushToken(fcmToken: String) {
        // data_push is always true, so every token registered here asks for data-only pushes.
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

    suspend fun chat(id: Int): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("GET", "/api/chats/$id"))

    suspend fun openChat(userId: Int): Chat {
        val body = buildJsonObject { put("user_id", userId) }
        return appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats", body))
    }

    // ── Messages ──────────────────────────────────────────────────────────

    suspend fun messages(chatId: Int, beforeId: Int? = null, afterId: Int? = null, limit: Int = 50, topicId: Int? = null): List<Message> =
        appJson.decodeFromJsonElement(ListSerializer(Message.serializer()),
            call("GET", "/api/chats/$chatId/messages",
                query = mapOf("before_id" to beforeId, "after_id" to afterId, "limit" to limit, "topic_id" to topicId)))

    /**
     * Optional fields are written only when set. Null values and false flags are left out of the
     * body rather than sent as null or false.
     */
    suspend fun send(chatId: Int, text: String, clientId: String, replyToId: Int? = null, uploadId: Int? = null, groupId: String? = null, silent: Boolean = false, sticker: String? = null, effect: String? = null, spoiler: Boolean = false, once: Boolean = false, gifUrl: String? = null, topicId: Int? = null, quote: String? = null, replyExt: ReplyExt? = null, dice: String? = null, sendAs: Int? = null): Message {
        val body = buildJsonObject {
            sendAs?.let { put("send_as", it) }
            dice?.let { put("dice", it) }
            // A topicId of zero or below counts as no topic and is omitted.
            if (topicId != null && topicId > 0) put("topic_id", topicId)
            // Blank quotes are dropped, so a quote of only whitespace is never sent.
            if (!quote.isNullOrBlank()) put("quote", quote)
            replyExt?.let {
                put("reply_ext", buildJsonObject {
                    put("chat_id", it.chatId)
                    put("message_id", it.messageId)
                })
            }
        if (effect != null) put("effect", effect); if (spoiler) put("spoiler", true); if (once) put("once", true); if (gifUrl != null) put("gif_url", gifUrl)
            put("text", text)
            // clientId is always sent, unlike the optional fields around it.
            put("client_id", clientId)
            if (replyToId != null) put("reply_to_id", replyToId)
            if (uploadId != null) put("upload_id", uploadId)
            if (groupId != null) put("group_id", groupId)
            if (silent) put("silent", true); if (sticker != null) put("sticker", sticker)
        }
        return appJson.decodeFromJsonElement(Message.serializer(),
            call("POST", "/api/chats/$chatId/messages", body))
    }

    suspend fun chatStats(chatId: Int): ChatStats =
        appJson.decodeFromJsonElement(ChatStats.serializer(),
            call("GET", "/api/chats/$chatId/stats", query = mapOf("days" to 30)))
}
