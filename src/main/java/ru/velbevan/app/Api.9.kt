package ru.velbevan.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {

    suspend fun storyViewers(id: Int): List<StoryViewerItem> {
        val e = call("GET", "/api/stories/$id/viewers")
        return appJson.decodeFromJsonElement(ListSerializer(StoryViewerItem.serializer()), e)
    }
    suspend fun deleteStory(id: Int) { call("DELETE", "/api/stories/$id") }

    // Избранные для историй
    suspend fun closeFriends(): List<CloseFriendItem> {
        val e = call("GET", "/api/stories/close-friends")
        return appJson.decodeFromJsonElement(ListSerializer(CloseFriendItem.serializer()), e)
    }
    suspend fun setCloseFriends(ids: List<Int>) {
        // PUT sends the full list of ids, and an empty list is sent as an empty array.
        call("PUT", "/api/stories/close-friends", buildJsonObject { put("user_ids", JsonArray(ids.map { JsonPrimitive(it) })) })
    }

    // Опросы
    suspend fun sendPoll(chatId: Int, clientId: String, question: String, options: List<String>,
                         anonymous: Boolean, multiple: Boolean, quiz: Boolean, correct: Int?, explanation: String?): Message {
        // The nested "poll" object tells this apart from a text message on the same endpoint.
        val e = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("client_id", clientId)
            put("poll", buildJsonObject {
                put("question", question)
                put("options", JsonArray(options.map { JsonPrimitive(it) }))
                put("anonymous", anonymous); put("multiple", multiple); put("quiz", quiz)
                if (correct != null) put("correct", correct)
                // Unlike "correct", "explanation" is always sent, as JSON null when absent.
                put("explanation", explanation)
            })
        })
        return appJson.decodeFromJsonElement(Message.serializer(), e)
    }
    suspend fun vote(chatId: Int, messageId: Int, options: List<Int>): PollState {
        val e = call("POST", "/api/chats/$chatId/messages/$messageId/vote", buildJsonObject {
            put("options", JsonArray(options.map { JsonPrimitive(it) }))
        })
        return appJson.decodeFromJsonElement(PollState.serializer(), e)
    }
    suspend fun closePoll(chatId: Int, messageId: Int): PollState {
        val e = call("POST", "/api/chats/$chatId/messages/$messageId/poll/close")
        return appJson.decodeFromJsonElement(PollState.serializer(), e)
    }

    // Геопозиция
    suspend fun sendLocation(chatId: Int, clientId: String, lat: Double, lng: Double, liveSeconds: Int): Message {
        val e = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("client_id", clientId)
            put("location", buildJsonObject { put("lat", lat); put("lng", lng); put("live_seconds", liveSeconds) })
        })
        return appJson.decodeFromJsonElement(Message.serializer(), e)
    }
    suspend fun updateLocation(chatId: Int, messageId: Int, lat: Double?, lng: Double?, stop: Boolean = false): Message {
        val e = call("POST", "/api/chats/$chatId/messages/$messageId/location", buildJsonObject {
            // Only the fields given are sent. "stop" is omitted when false, so a call with no
            // coordinates sends an empty object.
            if (lat != null) put("lat", lat)
            if (lng != null) put("lng", lng)
            if (stop) put("stop", true)
        })
        return appJson.decodeFromJsonElement(Message.serializer(), e)
    }

    // Отложенные
    @Throws(ApiException::class)
    suspend fun sendLater(chatId: Int, text: String, sendAt: String, silent: Boolean, replyToId: Int?): ScheduledMsg {
        // This posts to the same endpoint as ordinary messages. Only the "send_at" field marks it
        // as scheduled.
        val r = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("text", text); put("send_at", sendAt); put("silent", silent)
            if (replyToId != null) put("reply_to_id", replyToId)
        }) as JsonObject
        // A reply that is not a JSON object fails the cast with a ClassCastException, not an
        // ApiException. A missing "scheduled" key means the server did not schedule the message,
        // reported as ApiException with code 0.
        return appJson.decodeFromJsonElement(ScheduledMsg.serializer(), r["scheduled"] ?: throw ApiException(0, "Сервер не принял отложенное сообщение — обновите сервер"))
    }

}
