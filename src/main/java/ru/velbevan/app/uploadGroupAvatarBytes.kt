package ru.velbevan.app

/** Байты аватарки для загрузки; null, если прочитать изображение не удалось. */
private fun uploadGroupAvatarBytes(ctx: android.app.Application, uri: android.net.Uri) = runCatching { Images.forUpload(ctx, uri) }.getOrNull()
