package ru.velbevan.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// This file shows one section of the Api class: the password, account, consent and health requests.
// Members used here but declared in other parts of the class:
//   suspend fun call(method: String, path: String, body: JsonElement? = null, query: Map<*, *>? = null): JsonElement
class Api {
    /** Вход по паролю для выданного тикета. */
    suspend fun loginPassword(ticket: String, password: String): VerifyResponse {
        val payload = buildJsonObject {
            put("ticket", ticket)
            put("password", password)
        }
        return appJson.decodeFromJsonElement(
            VerifyResponse.serializer(),
            call("POST", "/api/auth/password", payload),
        )
    }

    /** Сброс забытого пароля по тикету. */
    suspend fun resetPassword(ticket: String): VerifyResponse {
        val payload = buildJsonObject { put("ticket", ticket) }
        return appJson.decodeFromJsonElement(
            VerifyResponse.serializer(),
            call("POST", "/api/auth/password/reset", payload),
        )
    }

    /** Задать новый пароль и подсказку к нему; current отправляется, только если передан. */
    suspend fun setPassword(current: String?, password: String, hint: String?): User {
        val payload = buildJsonObject {
            current?.let { put("current", it) }
            put("password", password)
            // A null hint is still sent as an explicit JSON null, unlike current, which is left
            // out entirely when null.
            put("hint", hint)
        }
        return appJson.decodeFromJsonElement(User.serializer(), call("PUT", "/api/me/password", payload))
    }

    /** Снять пароль учётки, подтвердив его текущим значением (current). */
    suspend fun removePassword(current: String): User {
        val payload = buildJsonObject { put("current", current) }
        return appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/password/remove", payload))
    }

    /** Отозвать заявку на сброс пароля. */
    suspend fun cancelPasswordReset(): User =
        appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/password/cancel-reset"))

    /**
     * The response body is ignored; only a failure thrown by call reaches the caller.
     */
    suspend fun logout() { call("POST", "/api/auth/logout") }

    suspend fun me(): User = appJson.decodeFromJsonElement(User.serializer(), call("GET", "/api/me"))

    /** Чат сохранённых сообщений. */
    suspend fun savedChat(): Chat = appJson.decodeFromJsonElement(Chat.serializer(), call("POST", "/api/chats/saved"))

    /** Срок самоудаления учётки в месяцах (delete_after_months). */
    suspend fun setSelfDestruct(months: Int): User {
        val payload = buildJsonObject { put("delete_after_months", months) }
        // The PATCH body carries only delete_after_months, so no other profile field is sent.
        return appJson.decodeFromJsonElement(User.serializer(), call("PATCH", "/api/me", payload))
    }

    suspend fun consent(version: String): User {
        val payload = buildJsonObject {
            put("version", version)
            // Both consent flags are always sent as true; only the version varies.
            put("terms", true)
            put("personal_data", true)
        }
        return appJson.decodeFromJsonElement(User.serializer(), call("POST", "/api/me/consent", payload))
    }

    /** Версия API и адрес поддержки из /api/health (пустой адрес даёт null). */
    suspend fun health(): Pair<Int, String?> {
        val h = call("GET", "/api/health") as? JsonObject
        // A non-object response, or an "api" field that is missing, null or not an integer, yields
        // version 0. A nested object or array here makes jsonPrimitive throw.
        val ver = h?.get("api")?.jsonPrimitive?.intOrNull ?: 0
        // Blank or whitespace-only addresses become null, as do a missing field and a JSON null.
        val contact = h?.get("support_email")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        return ver to contact
    }

    suspend fun apiVersion(): Int {
        val h = call("GET", "/api/health") as? JsonObject
        // Same parsing as health(), so both report 0 in the same cases.
        return h?.get("api")?.jsonPrimitive?.intOrNull ?: 0
    }
}
