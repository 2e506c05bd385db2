package ru.velbevan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Api {

    // Отложенная отправка (когда собеседник будет в сети).
    suspend fun sendWhenOnline(chatId: Int, text: String, replyToId: Int? = null): ScheduledMsg? {
        val el = call("POST", "/api/chats/$chatId/messages", buildJsonObject {
            put("text", text)
            put("when_online", true)
            if (replyToId != null) put("reply_to_id", replyToId)
        })
        // The cast throws if the response body is not a JSON object. A missing "scheduled" key
        // yields null instead of an error.
        return (el as JsonObject)["scheduled"]?.let { appJson.decodeFromJsonElement(ScheduledMsg.serializer(), it) }
    }

    suspend fun transferOwner(chatId: Int, userId: Int, password: String?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/$chatId/transfer", buildJsonObject {
            // The password key is omitted rather than sent as JSON null when no password is given.
            put("user_id", userId); if (password != null) put("password", password)
        }))

    // Импорт файла в чат chatId (выполняется в потоке IO).
    suspend fun importChat(chatId: Int, bytes: ByteArray, name: String): JsonObject =
        withContext(Dispatchers.IO) { importChat2(chatId, bytes, name, this@Api) }

    suspend fun scheduled(chatId: Int): List<ScheduledMsg> =
        appJson.decodeFromJsonElement(ListSerializer(ScheduledMsg.serializer()),
            call("GET", "/api/chats/$chatId/scheduled"))
    /**
     * The response body is ignored; only a failed call reports anything.
     */
    suspend fun deleteScheduled(chatId: Int, id: Int) { call("DELETE", "/api/chats/$chatId/scheduled/$id") }
    suspend fun sendScheduledNow(chatId: Int, id: Int): Message =
        appJson.decodeFromJsonElement(Message.serializer(), call("POST", "/api/chats/$chatId/scheduled/$id/send"))

    // Создание/редактирование групп.
    suspend fun createGroup(title: String, memberIds: List<Int>): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/groups", buildJsonObject {
            put("title", title)
            // Ids keep their order and duplicates are not removed; an empty list sends [].
            put("member_ids", JsonArray(memberIds.map { JsonPrimitive(it) }))
        }))
    suspend fun editGroup(chatId: Int, title: String, about: String, username: String? = null): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("PATCH", "/api/chats/$chatId/group", buildJsonObject {
            // Only null omits the username; an empty string is sent as is.
            put("title", title); put("about", about); if (username != null) put("username", username)
        }))

    // Каналы: создание, поиск, информация и вступление.
    suspend fun createChannel(title: String, about: String, username: String?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/channels", buildJsonObject {
            // Blank usernames are left out entirely, unlike editGroup, which sends any non-null
            // username, even an empty one.
            put("title", title); put("about", about); if (!username.isNullOrBlank()) put("username", username)
        }))
    suspend fun searchChannels(q: String): List<InviteInfo> =
        appJson.decodeFromJsonElement(ListSerializer(InviteInfo.serializer()), call("GET", "/api/channels/search", query = mapOf("q" to q)))
    suspend fun channelInfo(username: String): InviteInfo =
        appJson.decodeFromJsonElement(InviteInfo.serializer(), call("GET", "/api/channels/$username"))
    suspend fun joinChannel(username: String): Chat? = joined(call("POST", "/api/channels/$username/join"))
    // null, если сервер ответил {"requested": true} (заявка отправлена); иначе ответ — сам чат.
    private fun joined(e: JsonElement): Chat? {
        val o = e as? JsonObject
        // A "requested" key that is missing, false or null falls through to decoding the body as a
        // Chat, so a decode failure surfaces as an exception. A "requested" holding an object or
        // array makes jsonPrimitive throw.
        return if (o != null && o["requested"]?.jsonPrimitive?.booleanOrNull == true) null
        else appJson.decodeFromJsonElement(Chat.serializer(), e)
    }

    // Аватарка группы (выполняется в потоке IO).
    suspend fun groupAvatar(chatId: Int, jpeg: ByteArray): Chat =
        withContext(Dispatchers.IO) { groupAvatar2(chatId, jpeg, this@Api) }
}
