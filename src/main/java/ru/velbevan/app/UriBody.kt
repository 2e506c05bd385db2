package ru.velbevan.app

import android.content.Context
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Streams the file behind [uri] through the ContentResolver; a [size] of 0 or less is sent as unknown. */
class UriBody(
    private val ctx: Context,
    private val uri: Uri,
    private val mime: String?,
    private val size: Long,
) : RequestBody() {
    override fun contentType(): MediaType? = mime?.toMediaTypeOrNull()

    override fun contentLength(): Long = if (size > 0) size else -1L

    override fun writeTo(sink: BufferedSink) {
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Не удалось открыть файл")
        input.source().use { sink.writeAll(it) }
    }
}
