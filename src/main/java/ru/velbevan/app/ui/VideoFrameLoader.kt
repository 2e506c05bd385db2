/*
 * Decodes the thumbnail bytes returned by Media.videoMeta into a Bitmap, returning null when the
 * metadata has no thumbnail.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import ru.velbevan.app.Media

internal suspend fun loadVideoFrame(context: Context, uri: String): Bitmap? {
    val thumb = Media.videoMeta(context, Uri.parse(uri)).thumb
    return thumb?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}
