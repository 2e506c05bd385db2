package ru.velbevan.app

import android.content.Context
import android.net.Uri

/** Size in bytes of the file behind [uri]; -1 when the provider does not tell. */
fun readSize(ctx: Context, uri: Uri): Long =
    ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
