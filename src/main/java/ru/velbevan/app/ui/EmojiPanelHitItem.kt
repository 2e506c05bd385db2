package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import ru.velbevan.app.GifHit
import androidx.compose.ui.platform.LocalContext
import ru.velbevan.app.serverOrigin

/**
 * Draws one search hit as a 100dp rounded, cropped image. index must be within items or
 * items[index] throws.
 */
class EmojiPanelHitItem(
    private val items: List<GifHit>,
    private val onGifHit: (GifHit) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val hit = items[index]
        // hit.url is appended to the server origin as is, so it must be a path starting with a
        // slash. An empty caption falls back to the "GIF" description.
        AsyncImage(
            model = serverOrigin(LocalContext.current) + hit.url,
            contentDescription = hit.caption.ifEmpty { "GIF" },
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .padding(2.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { onGifHit(hit) }
        )
    }
}
