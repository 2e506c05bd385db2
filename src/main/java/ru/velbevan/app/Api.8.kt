package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.RequestBody

/**
 * Each method wraps call() and decodes the reply with appJson, so a reply that does not match its
 * shape throws.
 */
class Api {

    suspend fun searchMessages(q: String): List<MsgHit> =
        appJson.decodeFromJsonElement(ListSerializer(MsgHit.serializer()), call("GET", "/api/chats/search/messages", query = mapOf("q" to q)))

    suspend fun mentions(chatId: Int): List<Int> {
        // The cast throws if the response is not a JSON object, so an array or primitive reply
        // fails here instead of returning an empty list.
        val o = call("GET", "/api/chats/$chatId/mentions") as JsonObject
        // A missing or non-array "ids" gives an empty list, and entries that are not integers are
        // dropped rather than failing the whole call.
        return (o["ids"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull } ?: emptyList()
    }

    suspend fun setAutoDelete(chatId: Int, seconds: Int) {
        call("POST", "/api/chats/$chatId/auto-delete", buildJsonObject { put("seconds", seconds) })
    }

    // ── контакты ─────────────────────────────────────────────────────────
    /** Send a contact card for the given user. */
    suspend fun sendContact(chatId: Int, clientId: String, userId: Int): Message {
        val b = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("client_id", clientId); put("contact_user_id", userId)
        })
        return appJson.decodeFromJsonElement(Message.serializer(), b)
    }

    // ── резолвинг @username ──────────────────────────────────────────────
    suspend fun resolve(username: String): ResolvedName =
        appJson.decodeFromJsonElement(ResolvedName.serializer(), call("GET", "/api/resolve/$username"))

    // ── групповые звонки ─────────────────────────────────────────────────
    suspend fun groupCall(chatId: Int): GroupCallInfo? =
        appJson.decodeFromJsonElement(GcState.serializer(), call("GET", "/api/chats/$chatId/gcall")).call

    /**
     * Audio is always requested on join; only video is up to the caller.
     */
    suspend fun joinGroupCall(chatId: Int, video: Boolean): GcJoin =
        appJson.decodeFromJsonElement(GcJoin.serializer(),
            call("POST", "/api/chats/$chatId/gcall/join",
                buildJsonObject { put("audio", true); put("video", video) }))

    /**
     * This takes the group call's own id, not the chat id used by groupCall and joinGroupCall.
     */
    suspend fun leaveGroupCall(id: Int) { call("POST", "/api/gcalls/$id/leave") }

    // ── боты ─────────────────────────────────────────────────────────────
    suspend fun myBots(): List<MyBot> =
        appJson.decodeFromJsonElement(ListSerializer(MyBot.serializer()),
            call("GET", "/api/bots"))

    suspend fun createBot(name: String, username: String): MyBot =
        appJson.decodeFromJsonElement(MyBot.serializer(),
            call("POST", "/api/bots", buildJsonObject { put("name", name); put("username", username) }))

    suspend fun newBotToken(id: Int): MyBot =
        appJson.decodeFromJsonElement(MyBot.serializer(), call("POST", "/api/bots/$id/token"))

    suspend fun deleteBot(id: Int) { call("DELETE", "/api/bots/$id") }

    /** Press an inline button, sending its callback data. */
    suspend fun pressButton(chatId: Int, messageId: Int, data: String) {
        call("POST", "/api/chats/$chatId/messages/$messageId/callback",
            buildJsonObject { put("data", data) })
    }

    // ── сторис ───────────────────────────────────────────────────────────
    suspend fun stories(): List<StoryGroup> =
        appJson.decodeFromJsonElement(ListSerializer(StoryGroup.serializer()),
            call("GET", "/api/stories"))

    suspend fun postStory(fileName: String, body: RequestBody, video: VideoMeta,
                          caption: String, close: Boolean,
                          onProgress: ((Long, Long) -> Unit)? = null): Story =
        withContext(Dispatchers.IO) { TODO() }

    suspend fun viewStory(id: Int, reaction: String? = null) {
        // With no reaction, the view is sent with no request body at all, not with an empty JSON
        // object.
        call("POST", "/api/stories/$id/view", reaction?.let { buildJsonObject { put("reaction", it) } })
    }
}
