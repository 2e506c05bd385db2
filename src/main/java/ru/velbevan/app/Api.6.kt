package ru.velbevan.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every method except readTime decodes the response strictly with appJson, so a body of the wrong
 * shape throws instead of returning partial data. token is a var and may be reassigned on a live
 * instance. setStoryArchive and setDiscoverable both PATCH /api/me, each sending a single field.
 */
class Api(private val baseUrl: String, var token: String? = null) {
    // Бэкенд: GET /api/chats/{id}/messages/{mid}/read-time → {read_at: iso|null}
    suspend fun readTime(chatId: Int, messageId: Int): String? {
        val r = call("GET", "/api/chats/$chatId/messages/$messageId/read-time")
        // Returns null when the body is not an object, when read_at is absent, or when it is JSON
        // null. It throws if read_at is an object or array. The ISO string is passed through
        // unparsed.
        return (r as? JsonObject)?.get("read_at")?.jsonPrimitive?.contentOrNull
    }
    // Бэкенд: PATCH /api/chats/{id}/settings {unread} → Chat.
    suspend fun markUnread(chatId: Int, unread: Boolean): Chat =
        appJson.decodeFromJsonElement(Chat.serializer(), call("PATCH", "/api/chats/$chatId/settings", buildJsonObject { put("unread", unread) }))
    // Бэкенд: GET /api/users/{id}/photos → фото профиля
    suspend fun userPhotos(userId: Int): List<ProfilePhoto> =
        appJson.decodeFromJsonElement(ListSerializer(ProfilePhoto.serializer()), call("GET", "/api/users/$userId/photos"))
    // Бэкенд: DELETE /api/me/photos/{id} → User
    suspend fun deletePhoto(id: Int): User =
        appJson.decodeFromJsonElement(User.serializer(), call("DELETE", "/api/me/photos/$id"))
    // Бэкенд: POST /api/me/photos/{id}/main → User
    suspend fun mainPhoto(id: Int): User =
        appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/photos/$id/main"))

    // Бэкенд: GET /api/gifs/search?q= → GifSearch.
    suspend fun gifSearch(q: String): GifSearch =
        appJson.decodeFromJsonElement(GifSearch.serializer(), call("GET", "/api/gifs/search", query = mapOf("q" to q)))

    // Истории.
    // GET /api/stories/archive → свои сохранённые истории.
    suspend fun storyArchive(): List<Story> =
        appJson.decodeFromJsonElement(ListSerializer(Story.serializer()), call("GET", "/api/stories/archive"))
    // GET /api/stories/user/{id} → истории автора.
    suspend fun userStories(userId: Int): UserStories =
        appJson.decodeFromJsonElement(UserStories.serializer(), call("GET", "/api/stories/user/$userId"))
    // POST /api/stories/{id}/pin {pinned} → Story (зашить историю / снять зашитие).
    suspend fun pinStory(id: Int, pinned: Boolean): Story =
        appJson.decodeFromJsonElement(Story.serializer(), call("POST", "/api/stories/$id/pin", buildJsonObject { put("pinned", pinned) }))
    // PATCH /api/me {story_archive} → User (сохранять истории в личном архиве).
    suspend fun setStoryArchive(on: Boolean): User =
        appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me", buildJsonObject { put("story_archive", on) }))

    // Медиа/файлы/ссылки чата.
    suspend fun media(chatId: Int, kind: String): List<Message> =
        appJson.decodeFromJsonElement(ListSerializer(Message.serializer()), call("GET", "/api/chats/$chatId/media", query = mapOf("kind" to kind)))

    // Приватность номера: PATCH /api/me {phone_discoverable} → User.
    suspend fun setDiscoverable(value: Boolean): User =
        appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me", buildJsonObject { put("phone_discoverable", value) }))
}
