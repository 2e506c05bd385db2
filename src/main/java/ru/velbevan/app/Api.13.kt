package ru.velbevan.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

object Api {
    /** Create a named sticker pack. */
    suspend fun createStickerSet(title: String): StickerPack {
        val element: JsonElement = call("POST", "/api/stickers/my", buildJsonObject { put("title", title) })
        // decodeFromJsonElement throws if the response does not match StickerPack.
        return appJson.decodeFromJsonElement<StickerPack>(element)
    }

    suspend fun renameStickerSet(n: String, title: String): StickerPack {
        val element: JsonElement = call("PATCH", "/api/stickers/my/$n", buildJsonObject { put("title", title) })
        return appJson.decodeFromJsonElement<StickerPack>(element)
    }

    /**
     * Any response body is ignored.
     */
    suspend fun deleteStickerSet(n: String) { call("DELETE", "/api/stickers/my/$n") }

    /** Remove one sticker from my set; returns the updated set. */
    suspend fun removeMySticker(n: String, stickerNum: String): StickerPack {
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
        val element: JsonElement = call("GET", "/api/me/privacy/exceptions")
        // The map keys are whatever category strings the server returns.
        return appJson.decodeFromJsonElement<Map<String, PrivacyEx>>(element)
    }
    /**
     * Both keys are always sent; an empty list goes as an empty JSON array of ids.
     */
    suspend fun setPrivacyExceptions(key: String, allow: List<Int>, deny: List<Int>) { call("PUT", "/api/me/privacy/exceptions/$key", buildJsonObject { put("allow", JsonArray(allow.map { JsonPrimitive(it) })); put("deny", JsonArray(deny.map { JsonPrimitive(it) })) }) }
    /** Who read this message. */
    suspend fun readers(chatId: Int, messageId: Int): Readers {
        val element: JsonElement = call("GET", "/api/chats/$chatId/messages/$messageId/readers")
        return appJson.decodeFromJsonElement<Readers>(element)
    }

    // ── Инструменты: read-only / запрет медиа ──
    suspend fun restrict(chatId: Int, userId: Int, hours: Int? = null, forever: Boolean = false, noMedia: Boolean? = null) {
        // Only set options reach the body: null fields and forever=false are left out, so with all
        // defaults the body is an empty object.
        call("POST", "/api/chats/$chatId/members/$userId/restrict", buildJsonObject { if (hours != null) put("read_only_hours", hours); if (forever) put("forever", true); if (noMedia != null) put("no_media", noMedia) })
    }

    // ── Профиль: статус-эмодзи + цвет имени ──
    suspend fun setLook(emoji: String? = null, hours: Int? = null, color: String? = null): User {
        // A null argument leaves its key out of the body rather than sending JSON null, so each
        // field can change on its own.
        val element: JsonElement = call("PATCH", "/api/me/look", buildJsonObject { if (emoji != null) put("emoji_status", emoji); if (hours != null) put("status_hours", hours); if (color != null) put("color", color) })
        return appJson.decodeFromJsonElement<User>(element)
    }

    // ── Быстрые ответы + бизнес-аккаунт ──
    suspend fun quickReplies(): List<QuickReplyItem> {
        val element: JsonElement = call("GET", "/api/me/quick-replies")
        return appJson.decodeFromJsonElement<List<QuickReplyItem>>(element)
    }
    /** Creates a quick reply when [id] is null, otherwise updates it. */
    suspend fun saveQuickReply(id: Int?, shortcut: String, text: String): QuickReplyItem {
        // The value holds the HTTP method: a null id POSTs to the collection to create, otherwise
        // it PATCHes /{id}. Both send shortcut and text.
        val path = if (id == null) "POST" else "PATCH"
        val element: JsonElement = call(path, "/api/me/quick-replies" + if (id == null) "" else "/$id", buildJsonObject { put("shortcut", shortcut); put("text", text) })
        return appJson.decodeFromJsonElement<QuickReplyItem>(element)
    }
    suspend fun deleteQuickReply(id: Int) { call("DELETE", "/api/me/quick-replies/$id") }
    suspend fun business(): BusinessCfg {
        val element: JsonElement = call("GET", "/api/me/business")
        return appJson.decodeFromJsonElement<BusinessCfg>(element)
    }
}
