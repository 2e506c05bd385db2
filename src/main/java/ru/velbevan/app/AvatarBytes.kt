package ru.velbevan.app

import android.app.Application
import android.net.Uri

/** Байты выбранной картинки для загрузки; при ошибке — null. */
private fun readAvatarBytes(ctx: Application, uri: Uri): ByteArray? =
    runCatching { Images.forUpload(ctx, uri) }.getOrNull()
