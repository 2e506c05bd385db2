/*
 * Renders one sticker from a list as a square image with rounded corners, meant for a lazy grid
 * cell. Tapping the image runs PackViewSendSticker, built from the view model and that sticker.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Sticker

// Grid cell for one sticker of PackView; tappable only while a chat is open.
internal class PackViewItemContent(
    private val items: List<Sticker>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the list lookup throws before anything is drawn.
        val st = items[index]
        // The image model comes from stickerModel applied to the sticker url, and the title is the
        // content description. Clip comes before clickable, so the ripple keeps the 12dp corners,
        // and padding comes after it, so the 4dp inset stays inside the tap area.
        AsyncImage(model = stickerModel(st.url), contentDescription = st.title,
            modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                .clickable(enabled = vm.activeChatId != null, onClick = PackViewSendSticker(vm, st)).padding(4.dp))
    }
}
