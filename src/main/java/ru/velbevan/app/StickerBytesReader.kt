/*
 * Reads all bytes at the URI and closes the stream afterwards; returns null if no stream opens.
 */
package ru.velbevan.app

import android.content.ContentResolver
import android.net.Uri

internal class StickerBytesReader(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    fun read(): ByteArray? = resolver.openInputStream(uri)?.use { it.readBytes() }
}
