/*
 * Keeps saved accounts as one JSON string in prefs.accounts: list decodes it and save writes it
 * back, trimmed to MAX entries.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Сохранённый аккаунт: токен и данные профиля.
 */
@Serializable
data class SavedAccount(
    val id: Int,
    val token: String,
    val name: String = "",
    val phone: String? = null,
    val avatar: String? = null,
) {
    companion object {
        /** Сколько аккаунтов сохраняется максимум. */
        const val MAX = 3

        /**
         * A null stored string is read as "[]", and any decode failure yields an empty list
         * instead of throwing.
         */
        fun list(prefs: Prefs): List<SavedAccount> = runCatching {
            appJson.decodeFromString<List<SavedAccount>>(ListSerializer(serializer()), prefs.accounts ?: "[]")
        }.getOrDefault(emptyList())

        fun save(prefs: Prefs, list: List<SavedAccount>) {
            // An empty list clears the stored value to null, and with five accounts only the first
            // three are kept.
            prefs.accounts = if (list.isEmpty()) null
            else appJson.encodeToString(ListSerializer(serializer()), list.take(MAX))
        }
    }
}
