package ru.velbevan.app

/** Чтение метаданных видео. */
private fun uploadMetaFrom(ctx: android.app.Application, uri: android.net.Uri) = Media.videoMeta(ctx, uri)
