package ru.velbevan.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each method makes one call() under /api and, where it returns a value, decodes the JSON reply
 * with appJson.
 */
class Api(private val baseUrl: String) {

    // бизнес-настройки
    suspend fun saveBusiness(b: BusinessCfg): BusinessCfg =
        appJson.decodeFromJsonElement(BusinessCfg.serializer(),
            call("PUT", "/api/me/business", appJson.encodeToJsonElement(BusinessCfg.serializer(), b)))

    // Mini App бота
    suspend fun openWebApp(botId: Int, url: String, chatId: Int?, messageId: Int?): WebAppOpen {
        val raw = call("POST", "/api/bots/$botId/webapp", buildJsonObject {
            put("url", url)
            // chat_id and message_id are left out when null rather than sent as JSON null.
            if (chatId != null) put("chat_id", chatId)
            if (messageId != null) put("message_id", messageId)
        })
        return appJson.decodeFromJsonElement(WebAppOpen.serializer(), raw)
    }
    suspend fun webAppData(botId: Int, data: String) {
        // Any reply to the posted data is ignored.
        call("POST", "/api/bots/$botId/webapp/data", buildJsonObject { put("data", data) })
    }

    // пригласительные ссылки группы
    suspend fun inviteLinks(chatId: Int): List<InviteLinkInfo> =
        appJson.decodeFromJsonElement(ListSerializer(InviteLinkInfo.serializer()),
            call("GET", "/api/chats/$chatId/invite-links"))
    suspend fun createInviteLink(chatId: Int, title: String, expireHours: Int?, limit: Int, approval: Boolean): InviteLinkInfo =
        appJson.decodeFromJsonElement(InviteLinkInfo.serializer(),
            call("POST", "/api/chats/$chatId/invite-links", buildJsonObject {
                put("title", title)
                // expire_hours is left out when null, but usage_limit and approval are always
                // sent.
                if (expireHours != null) put("expire_hours", expireHours)
                put("usage_limit", limit)
                put("approval", approval)
            }))
    suspend fun revokeInviteLink(chatId: Int, id: Int) {
        // Revoking only sets revoked through PATCH, while deleteInviteLink removes the link.
        call("PATCH", "/api/chats/$chatId/invite-links/$id", buildJsonObject { put("revoked", true) })
    }
    suspend fun deleteInviteLink(chatId: Int, id: Int) {
        call("DELETE", "/api/chats/$chatId/invite-links/$id")
    }
    suspend fun inviteJoined(chatId: Int, id: Int): List<InviteJoined> =
        appJson.decodeFromJsonElement(ListSerializer(InviteJoined.serializer()),
            call("GET", "/api/chats/$chatId/invite-links/$id/joined"))

    // разрешённые реакции группы
    suspend fun setReactions(chatId: Int, list: List<String>?): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(),
            call("PATCH", "/api/chats/$chatId/group", buildJsonObject {
                // A null list means all reactions are allowed and sends only reactions_all. An
                // empty list is sent as an empty reactions array, so it is not treated like null.
                if (list == null) put("reactions_all", true)
                else put("reactions", JsonArray(list.map { JsonPrimitive(it) }))
            }))

    // делиться папкой чатов
    suspend fun shareFolder(id: Int): FolderShare =
        appJson.decodeFromJsonElement(FolderShare.serializer(),
            call("POST", "/api/folders/$id/share", buildJsonObject {}))
    suspend fun folderLink(token: String): FolderLinkInfo =
        appJson.decodeFromJsonElement(FolderLinkInfo.serializer(),
            call("GET", "/api/folders/link/$token"))
    suspend fun addFolderLink(token: String, ids: List<Int>) {
        call("POST", "/api/folders/link/$token/add", buildJsonObject {
            // The ids are sent as a JSON array of numbers, and an empty list gives an empty array.
            put("chat_ids", JsonArray(ids.map { JsonPrimitive(it) }))
        })
    }

    // темы (форум-чаты)
    suspend fun topics(chatId: Int): List<Topic> =
        appJson.decodeFromJsonElement(ListSerializer(Topic.serializer()), call("GET", "/api/chats/$chatId/topics"))
    suspend fun createTopic(chatId: Int, title: String, emoji: String): Topic =
        appJson.decodeFromJsonElement(Topic.serializer(),
            call("POST", "/api/chats/$chatId/topics", buildJsonObject { put("title", title); put("emoji", emoji) }))

}
