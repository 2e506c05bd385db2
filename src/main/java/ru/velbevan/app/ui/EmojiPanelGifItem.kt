/*
 * Draws one saved GIF as a grid cell. The image comes from the server origin joined with the GIF's
 * url. A tap hands the GIF to onGif, and a long press puts it into removeAsk for whatever observes
 * that state.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import ru.velbevan.app.SavedGif
import androidx.compose.ui.platform.LocalContext
import ru.velbevan.app.serverOrigin

class EmojiPanelGifItem(
    private val items: List<SavedGif>,
    private val onGif: (SavedGif) -> Unit,
    private val removeAsk: MutableState<SavedGif?>
) {
    /**
     * The opt-in covers combinedClickable, which is marked ExperimentalFoundationApi.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Throws if index falls outside items.
        val gif = items[index]
        // The url is joined to the origin without a separator, so it needs a leading slash. Clip
        // comes before combinedClickable so the press ripple keeps the rounded corners.
        AsyncImage(
            model = serverOrigin(LocalContext.current) + gif.url,
            contentDescription = "GIF",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .padding(2.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(
                    onClick = { onGif(gif) },
                    onLongClick = { removeAsk.value = gif }
                )
        )
    }
}
