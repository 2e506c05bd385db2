package ru.velbevan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Уведомления о сообщениях: канал (Android 8+). */
object Push {
    const val CHANNEL = "messages"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
    }
}
