package ru.velbevan.app

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Api {

    /**
     * Fails with an exception if the response is not an object or has no "url" field.
     */
    suspend fun adminLink(): String =
        (call("POST", "/api/admin/auth/link") as JsonObject)["url"]!!.jsonPrimitive.content

    // Все паки; toggle/reorder возвращают полный обновлённый список.
    suspend fun stickersAll(): List<StickerPack> =
        appJson.decodeFromJsonElement(
            ListSerializer(StickerPack.serializer()),
            call("GET", "/api/chats/stickers/all"),
        )

    /**
     * The flag picks the verb: POST turns the pack on, DELETE turns it off. The id is URL-encoded
     * so that it stays a single path segment.
     */
    suspend fun stickerPackSet(id: String, on: Boolean): List<StickerPack> =
        appJson.decodeFromJsonElement(
            ListSerializer(StickerPack.serializer()),
            call(if (on) "POST" else "DELETE", "/api/chats/stickers/packs/${URLEncoder.encode(id, "UTF-8")}"),
        )

    /**
     * The ids go as {"ids": [...]} in the order given, and the server's list comes back.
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
                    // Each flag is added only when non-null, so null means "leave unchanged". With
                    // no flags set the PATCH body is an empty object.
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
     * Create and update both send the whole serialized folder, not just the changed fields.
     */
    private fun folderBody(f: ChatFolder) =
        appJson.encodeToJsonElement(ChatFolder.serializer(), f)

    suspend fun createFolder(f: ChatFolder): ChatFolder =
        appJson.decodeFromJsonElement(ChatFolder.serializer(), call("POST", "/api/folders", folderBody(f)))

    suspend fun updateFolder(f: ChatFolder): ChatFolder =
        appJson.decodeFromJsonElement(ChatFolder.serializer(), call("PATCH", "/api/folders/${f.id}", folderBody(f)))

    /**
     * Any response body is ignored.
     */
    suspend fun deleteFolder(id: Int) { call("DELETE", "/api/folders/$id") }

    suspend fun orderFolders(ids: List<Int>): List<ChatFolder> =
        appJson.decodeFromJsonElement(
            ListSerializer(ChatFolder.serializer()),
            call("PUT", "/api/folders/order", buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }),
        )

    suspend fun searchMessages(
        chatId: Int, q: String, fromId: Int? = null, kind: String? = null, date: String? = null,
    ): List<Message> = appJson.decodeFromJsonElement(
        ListSerializer(Message.serializer()),
        call("GET", "/api/chats/${chatId}/search",
            query = mapOf("q" to q, "from_id" to fromId, "kind" to kind, "date" to date)),
    )

}
