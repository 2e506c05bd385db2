package ru.velbevan.app

import android.app.Application
import android.net.Uri

/** Метаданные выбранного видео для сторис. */
fun postStoryMeta(ctx: Application, src: Uri): VideoMeta =
    Media.videoMeta(ctx, src)
