/*
 * Downloads an attachment through MediaCache, recording progress under its URL, then opens it.
 */
package ru.velbevan.app

import android.app.Application

/** Скачать файл вложения и открыть его в подходящем приложении. */
suspend fun AppViewModel.openFileAttachment(ctx: Application, att: Attachment) {
    try {
        // The progress entry is removed in finally, whether the download succeeds or fails.
        val f = MediaCache.fetch(ctx, api.http, prefs.token, att) { fileProgress[att.url] = it }
        if (!MediaCache.open(ctx, f, att.mime)) toast("Нет приложения, чтобы открыть этот файл")
    } catch (_: Exception) { toast("Не удалось скачать файл") }
    finally { fileProgress.remove(att.url) }
}
