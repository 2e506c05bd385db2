/*
 * Draws one tile of a profile's lazy stories row: a 72x112dp rounded, accent-bordered thumbnail
 * that opens the story viewer for that user on tap. The tile's story comes from items, but the
 * viewer gets list together with the same index i.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Story
import ru.velbevan.app.User

private class ProfileStoriesRowItem(
    private val items: List<Story>,
    private val vm: AppViewModel,
    private val user: User,
    private val list: List<Story>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An out-of-range i throws here.
        val s = items[i]
        // Clip and border share one 10dp shape so the outline follows the rounded corners; the
        // black background shows while the thumbnail loads.
        Box(
            modifier = Modifier
                .width(72.dp).height(112.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(2.dp, C.accent, RoundedCornerShape(10.dp))
                .background(Color.Black)
                .clickable { vm.openStoryList(user, list, i) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the tile, cutting off edges rather than leaving bars.
            AsyncImage(storyThumb(s), null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
        }
    }
}
