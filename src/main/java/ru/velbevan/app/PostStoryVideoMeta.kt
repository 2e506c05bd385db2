package ru.velbevan.app

import android.app.Application
import android.net.Uri

/** Метаданные видео для сторис. */
fun postStoryVideoMeta(ctx: Application, src: Uri): VideoMeta =
    Media.videoMeta(ctx, src)
