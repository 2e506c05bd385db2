/*
 * Draws the marks onto the item's image on Dispatchers.IO, then clears busy and calls onDone with
 * the resulting Uri, or onCancel when none comes back.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.velbevan.app.Media
import ru.velbevan.app.PreviewItem

internal suspend fun saveAndReport(
    context: Context, item: PreviewItem, snapshot: List<Media.Mark>,
    busy: MutableState<Boolean>, onDone: (Uri) -> Unit, onCancel: () -> Unit,
) {
    val uri = withContext(Dispatchers.IO) { Media.drawOnImage(context, item, snapshot) }
    busy.value = false; if (uri != null) onDone(uri) else onCancel()
}
