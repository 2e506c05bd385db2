package ru.velbevan.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream

/** Подготовка фото к отправке. */
object Images {
    /** JPEG для загрузки: с учётом поворота из EXIF, сторона не больше 2560 px. */
    fun forUpload(ctx: Context, uri: Uri): ByteArray {
        val bmp = Media.loadBitmap(ctx, uri, 2560)
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 87, out)
            out.toByteArray()
        }
    }
}
