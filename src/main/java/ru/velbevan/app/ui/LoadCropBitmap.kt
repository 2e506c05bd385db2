package ru.velbevan.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import ru.velbevan.app.Media
import ru.velbevan.app.PreviewItem

/**
 * Загрузка исходной картинки под редактор кадрирования с ограничением
 * стороны 1600 px.
 */
fun loadCropBitmap(context: Context, item: PreviewItem): Bitmap {
    // The item keeps its URI as a string, so it is parsed here before loading.
    val uri = Uri.parse(item.uri)
    return Media.loadBitmap(context, uri, 1600)
}
