package ru.velbevan.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Уведомления о сообщениях: канал (Android 8+) и уведомление о доставленном пуше. */
object Push {
    const val CHANNEL = "messages"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
    }

    /** Пуш с данными title/text и ключами, которые читает MainActivity.handleIntent: нажатие открывает нужное. */
    fun show(ctx: Context, data: Map<String, String>) {
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        data["chat_id"]?.let { i.putExtra("chat_id", it) }
        for (k in listOf("open_user", "open_story", "switch_uid")) data[k]?.toIntOrNull()?.let { i.putExtra(k, it) }
        val id = data.hashCode()
        // Счётчик на иконке: пуш несёт непрочитанное (unread_messages/unread_chats) и его долю в чатах
        // без звука (muted_messages/muted_chats); что из этого считать, решают настройки счётчика.
        AppSettings.load(ctx)
        fun n(key: String) = data[key]?.toIntOrNull() ?: 0
        val k = if (AppSettings.badgeMessages) "messages" else "chats"
        val badge = if (!AppSettings.badgeShow) 0 else n("unread_$k") - if (AppSettings.badgeMuted) 0 else n("muted_$k")
        val open = PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val post = { nm.notify(id, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(data["title"] ?: ctx.getString(R.string.app_name))
            .setContentText(data["text"].orEmpty())
            .setNumber(badge).setBadgeIconType(if (badge > 0) Notification.BADGE_ICON_SMALL else Notification.BADGE_ICON_NONE)
            .setContentIntent(open).setAutoCancel(true).build()) }
        post()
        // Повтор уведомлений: через заданные минуты — ещё раз, если уведомление не открыто и не смахнуто.
        val min = AppSettings.repeatMinutes
        if (min > 0) Handler(Looper.getMainLooper()).postDelayed({ if (nm.activeNotifications.any { it.id == id }) post() }, min * 60_000L)
    }
}
