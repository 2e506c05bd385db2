package ru.velbevan.app

import android.os.Build
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Api {

    // ── Редактировать своё сообщение ────────────────────────────────────────
    suspend fun editMessage(chatId: Int, messageId: Int, text: String): Message =
        appJson.decodeFromJsonElement(
            Message.serializer(),
            call("PATCH", "/api/chats/$chatId/messages/$messageId", buildJsonObject { put("text", text) })
        )

    // ── Удалить сообщение с чекбоксом «для всех» ────────────────────────────
    suspend fun deleteMessage(chatId: Int, messageId: Int, forAll: Boolean) {
        // forAll goes in the query string rather than a body.
        call("DELETE", "/api/chats/$chatId/messages/$messageId", query = mapOf("for_all" to forAll))
    }

    // ── Пожаловаться ────────────────────────────────────────────────────────
    suspend fun report(t: ReportTarget, reason: String, comment: String) {
        val body = buildJsonObject {
            // Each id is sent only when it is non-null, so a report can target any mix of chat,
            // message and user.
            t.chatId?.let { put("chat_id", it) }
            t.messageId?.let { put("message_id", it) }
            t.userId?.let { put("user_id", it) }
            put("reason", reason)
            put("comment", comment)
        }
        call("POST", "/api/reports", body)
    }

    /** Отметить сообщения чата прочитанными до messageId. */
    suspend fun read(chatId: Int, messageId: Int) {
        call("POST", "/api/chats/$chatId/read", buildJsonObject { put("message_id", messageId) })
    }

    // ── Звонки ──────────────────────────────────────────────────────────────

    suspend fun startCall(chatId: Int, video: Boolean = false): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(),
            call("POST", "/api/calls", buildJsonObject {
                put("chat_id", chatId)
                // "video" is sent only when true; a voice call sends just chat_id.
                if (video) put("video", true)
            }))

    suspend fun acceptCall(id: Int): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("POST", "/api/calls/$id/accept"))

    suspend fun declineCall(id: Int): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("POST", "/api/calls/$id/decline"))

    suspend fun endCall(id: Int): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("POST", "/api/calls/$id/end"))

    /** Активный звонок. */
    suspend fun activeCall(): CallResponse =
        appJson.decodeFromJsonElement(CallResponse.serializer(), call("GET", "/api/calls/active"))

    /** Недавние звонки. */
    suspend fun recentCalls(): List<CallInfo> =
        appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(CallInfo.serializer()),
            call("GET", "/api/calls"),
        )

    /** Общие группы с пользователем. */
    suspend fun commonGroups(userId: Int): List<Chat> =
        appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(Chat.serializer()),
            call("GET", "/api/users/$userId/common-groups"),
        )

    // ── Мои устройства (сессии) ─────────────────────────────────────────────

    /** Список моих сессий. */
    suspend fun sessions(): List<SessionInfo> =
        appJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(SessionInfo.serializer()),
            call("GET", "/api/me/sessions"),
        )

    /** Завершить сессию по id. */
    suspend fun endSession(id: Int) { call("DELETE", "/api/me/sessions/$id") }

    /** Завершить все кроме текущей. */
    suspend fun endOtherSessions() { call("DELETE", "/api/me/sessions") }

    // ── Удаление аккаунта из приложения ─────────────────────────────────────
    // requestDelete возвращает замаскированный e-mail из поля "email_masked"
    // (или null), deleteAccount отправляет полученный код.
    suspend fun requestDelete(): String? {
        val r = call("POST", "/api/me/delete/request")
        // Returns null when the response is not a JSON object or when "email_masked" is missing or
        // JSON null.
        return (r as? JsonObject)?.get("email_masked")?.jsonPrimitive?.contentOrNull
    }

    suspend fun deleteAccount(code: String) {
        call("POST", "/api/me/delete", body = buildJsonObject { put("code", code) })
    }

    /** Имя устройства: производитель, модель и версия Android, не длиннее 100 символов. */
    private fun deviceName(): String {
        // Only the first character is uppercased; the rest of the maker keeps its case.
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // Drops the maker when the model already begins with it, ignoring case, so a maker "X" and
        // model "x 5" give "x 5", not "X x 5".
        val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        // trim() removes the leading space left by an empty maker; take(100) cuts the whole
        // string, version included, to at most 100 characters.
        return "$name · Android ${Build.VERSION.RELEASE}".trim().take(100)
    }
}
