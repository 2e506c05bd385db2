/*
 * Wraps one private SharedPreferences file as typed properties, each read on access and written
 * through on assignment. Nullable string properties remove their key when set to null, so the
 * getter then returns null. The other properties fall back to fixed defaults when their key is
 * absent. The edit extension applies changes asynchronously rather than committing.
 */
package ru.velbevan.app

import android.content.Context
import androidx.core.content.edit

/**
 * Takes any Context; only getSharedPreferences is called on it, and no reference is kept.
 */
class Prefs(context: Context) {
    /**
     * All properties share this one file, so their key names must stay distinct.
     */
    private val p = context.getSharedPreferences("velbevan", Context.MODE_PRIVATE)

    var token: String?
        get() = p.getString("token", null)
        set(v) = p.edit { if (v == null) remove("token") else putString("token", v) }

    /**
     * Stored as one opaque string; no parsing happens here.
     */
    var accounts: String?
        get() = p.getString("accounts", null)
        set(v) = p.edit { if (v == null) remove("accounts") else putString("accounts", v) }

    var fcmToken: String?
        get() = p.getString("fcm_token", null)
        set(v) = p.edit { if (v == null) remove("fcm_token") else putString("fcm_token", v) }

    /** Число пропущенных звонков. */
    var missedCalls: Int
        get() = p.getInt("missed_calls", 0)
        set(v) = p.edit { putInt("missed_calls", v) }

    /** Засеяны ли папки. */
    var foldersSeeded: Boolean
        get() = p.getBoolean("folders_seeded", false)
        set(v) = p.edit { putBoolean("folders_seeded", v) }

    /** Режим темы, по умолчанию system. */
    var themeMode: String
        get() = p.getString("theme", "system") ?: "system"
        set(v) = p.edit { putString("theme", v) }

    /** Авто-проверка обновлений. */
    var autoUpdate: Boolean
        get() = p.getBoolean("auto_update", true)
        set(v) = p.edit { putBoolean("auto_update", v) }

    /** Последнее обновление, о котором уже уведомили. */
    var updateNotified: Int
        get() = p.getInt("update_notified", 0)
        set(v) = p.edit { putInt("update_notified", v) }

    /** Адрес сервера; null — из ресурса server_url. */
    var serverUrl: String?
        get() = p.getString("server_url", null)
        set(v) = p.edit { if (v == null) remove("server_url") else putString("server_url", v) }
}
