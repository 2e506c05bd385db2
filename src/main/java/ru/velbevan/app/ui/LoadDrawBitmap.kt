package ru.velbevan.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import ru.velbevan.app.Media
import ru.velbevan.app.PreviewItem

/**
 * Загрузка исходной картинки под редактор разметки с ограничением
 * стороны 1600 px.
 */
fun loadDrawBitmap(context: Context, item: PreviewItem): Bitmap {
    // The 1600 px limit is the same one the crop editor uses.
    val uri = Uri.parse(item.uri)
    return Media.loadBitmap(context, uri, 1600)
}
