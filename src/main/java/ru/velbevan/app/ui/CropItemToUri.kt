/*
 * Reads the current rotation and the four frame edges out of their Compose state holders. It
 * passes them with the item to Media.cropImage and returns that call's URI, or null, unchanged.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import ru.velbevan.app.Media
import ru.velbevan.app.PreviewItem

/** Сохранение рамки: поворот и вырезка через Media.cropImage.
 *  null — сохранить не удалось. */
fun cropItemToUri(
    context: Context,
    item: PreviewItem,
    rotation: MutableIntState,
    l: MutableFloatState,
    t: MutableFloatState,
    r: MutableFloatState,
    b: MutableFloatState
): Uri? {
    val uri = Uri.parse(item.uri)
    // The values are read once, at call time, so changes made to the frame while the crop runs do
    // not affect the result.
    return Media.cropImage(
        context, item, rotation.intValue, l.floatValue, t.floatValue, r.floatValue, b.floatValue
    )
}
