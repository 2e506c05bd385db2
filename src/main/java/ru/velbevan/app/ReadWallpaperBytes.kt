/*
 * Reads the whole content at a URI into memory and closes the stream afterwards; if no stream can
 * be opened, `!!` throws.
 */
package ru.velbevan.app

import android.app.Application
import android.net.Uri

suspend fun readWallpaperBytes(model: AppViewModel, uri: Uri): ByteArray {
    return model.getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
