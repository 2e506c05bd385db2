package ru.velbevan.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

// Group member, ban, chat log, comment and invite requests. Each function calls the
// server through the shared call function and decodes the JSON reply with appJson.
//
// Used here, declared elsewhere in this class:
//   suspend fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, String>? = null): JsonElement
class Api {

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
        // With ban=false the query map is empty, so no ban parameter is sent at all. Only ban=true
        // adds ban=true.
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
                    put("role", role)
                    // A null rights list leaves the key out of the body. An empty list is still
                    // sent as [].
                    if (rights != null) put("rights", JsonArray(rights.map { JsonPrimitive(it) }))
                    // A null title is left out of the body rather than sent as JSON null.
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
                    // Only Boolean and Int keep their JSON type. Any other value is sent as its
                    // toString() text, so 3L becomes "3" and an enum becomes its name. An empty
                    // map sends {}.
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

    suspend fun unban(chatId: Int, userId: Int) {
        // Unbanning goes through the bans path, while banning goes through the members path with
        // ban=true.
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
                    put("text", text)
                    // clientId is passed through exactly as the caller gives it.
                    put("client_id", clientId)
                    // Comments go through the ordinary message endpoint. comment_to is what ties
                    // this message to postId.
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
}
