/*
 * Saves the crop off the main thread and reports the result. The crop runs on the IO dispatcher
 * and returns a URI or null. Then the busy flag is cleared, and onDone or onCancel is called.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.velbevan.app.PreviewItem

/** Финал рамки: сохранение в Dispatchers.IO. Результат = URI обрезанного
 * изображения; null → ошибка (вызывается onCancel). */
suspend fun commitCrop(
    onDone: (Uri) -> Unit,
    onCancel: () -> Unit,
    context: Context,
    item: PreviewItem,
    rotation: MutableIntState,
    l: MutableFloatState,
    t: MutableFloatState,
    r: MutableFloatState,
    b: MutableFloatState,
    busy: MutableState<Boolean>
) {
    val saved = withContext(Dispatchers.IO) { cropItemToUri(context, item, rotation, l, t, r, b) }
    // Cleared on both the URI and the null path, before either callback runs.
    busy.value = false
    // A null result from the save goes to onCancel, so the caller gets no separate error value.
    if (saved != null) onDone(saved) else onCancel()
}
