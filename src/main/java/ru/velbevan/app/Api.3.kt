package ru.velbevan.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class Api {

    suspend fun updateMe(name: String, username: String): User = appJson.decodeFromJsonElement(call("PATCH", "/api/me",
        buildJsonObject { put("name", name); put("username", username) }
    ))

    suspend fun updateAbout(bio: String, birthday: String): User = appJson.decodeFromJsonElement(call("PATCH", "/api/me",
        buildJsonObject { put("bio", bio); put("birthday", birthday) }
    ))

    /**
     * Message ids are sent in list order. An empty list is sent as [].
     */
    suspend fun forward(chatId: Int, fromChatId: Int, ids: List<Int>): List<Message> = appJson.decodeFromJsonElement(call("POST", "/api/chats/$chatId/forward",
        buildJsonObject { put("from_chat_id", fromChatId); put("message_ids", JsonArray(ids.map { JsonPrimitive(it) })) }
    ))

    suspend fun deleteMany(chatId: Int, ids: List<Int>, forAll: Boolean): DeleteManyResponse = appJson.decodeFromJsonElement(call("POST", "/api/chats/$chatId/messages/delete",
        buildJsonObject { put("message_ids", JsonArray(ids.map { JsonPrimitive(it) })); put("for_all", forAll) }
    ))

    /**
     * The key is used as the field name in the PATCH /api/me body, so the body carries exactly
     * that one field.
     */
    suspend fun setPrivacy(key: String, value: String): User = appJson.decodeFromJsonElement(call("PATCH", "/api/me",
        buildJsonObject { put(key, value) }
    ))

    /** Блокировка/разблокировка пользователя. Возвращает обновлённый профиль. */
    suspend fun block(userId: Int, on: Boolean): User = appJson.decodeFromJsonElement(call(if (on) "POST" else "DELETE", "/api/users/$userId/block"))

    suspend fun blocked(): List<User> = appJson.decodeFromJsonElement(call("GET", "/api/me/blocked"))

    /** Чужой профиль. */
    suspend fun user(id: Int): User = appJson.decodeFromJsonElement(call("GET", "/api/users/$id"))

    /**
     * The cast throws ClassCastException if the response is not a JSON object, for example an
     * array.
     */
    suspend fun react(chatId: Int, messageId: Int, emoji: String): JsonObject = call("POST", "/api/chats/$chatId/messages/$messageId/reaction",
        buildJsonObject { put("emoji", emoji) }
    ) as JsonObject

    /**
     * A null messageId is still sent, as JSON null. The unpin and all flags are added only when
     * true, so the body never carries false for them.
     */
    suspend fun pin(chatId: Int, messageId: Int?, unpin: Boolean = false, all: Boolean = false): JsonObject = call("POST", "/api/chats/$chatId/pin",
        buildJsonObject { put("message_id", messageId); if (unpin) put("unpin", true); if (all) put("all", true) }
    ) as JsonObject

    suspend fun pins(chatId: Int): List<Message> = appJson.decodeFromJsonElement(call("GET", "/api/chats/$chatId/pins"))
}
