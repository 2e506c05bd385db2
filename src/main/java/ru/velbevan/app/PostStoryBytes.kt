package ru.velbevan.app

import android.app.Application
import android.net.Uri

/** Байты изображения для загрузки сторис; null при ошибке. */
fun postStoryBytes(ctx: Application, src: Uri): ByteArray? =
    runCatching { Images.forUpload(ctx, src) }.getOrNull()
