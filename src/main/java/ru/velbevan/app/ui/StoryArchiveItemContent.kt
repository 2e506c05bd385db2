/*
 * Renders one cell of the story archive grid. It looks up the story for the given index in items,
 * draws its thumbnail cropped into a rounded black 9:16 box, and overlays two small labels: the
 * creation time with a pin mark at the bottom left and, when the story has views, the view and
 * reaction counts at the top left. Tapping the cell asks the view model to open the story list at
 * this index.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Story
import ru.velbevan.app.User

/**
 * Only items is read to pick the story drawn at each index; me and list are only handed to the
 * view model when the cell is tapped.
 */
class StoryArchiveItemContent(
    private val items: List<Story>,
    private val vm: AppViewModel,
    private val me: User,
    private val list: List<Story>,
) {
  @Composable
  operator fun invoke(
      item: LazyGridItemScope,
      index: Int,
  ): Unit {
    val s = items[index]
    // Clipping comes before background and clickable, so the black fill and the touch ripple stay
    // inside the rounded corners; the 9:16 ratio derives height from width, so a 90dp wide cell is
    // 160dp tall.
    Box(
        Modifier.fillMaxWidth().aspectRatio(9f / 16f).clip(RoundedCornerShape(10.dp))
            .background(Color.Black).clickable { vm.openStoryList(me, list, index) },
    ) {
      // Crop scales the thumbnail to fill the whole box and trims whatever overflows.
      coil.compose.AsyncImage(
          model = storyThumb(s),
          contentDescription = null,
          contentScale = ContentScale.Crop,
          modifier = Modifier.fillMaxSize(),
      )

      // дата + отметка закрепления
      Text(
          Fmt.listTime(s.createdAt) + if (s.pinned) " 📌" else "",
          color = Color.White,
          fontSize = 11.sp,
          modifier =
              Modifier.align(Alignment.BottomStart)
                  .padding(4.dp)
                  .clip(RoundedCornerShape(8.dp))
                  .background(Color.Black.copy(.55f))
                  .padding(horizontal = 6.dp, vertical = 1.dp),
      )

      // The top label is skipped when views is 0 or less, and reactions are appended only when
      // positive, so 12 views with 0 reactions shows just the eye count.
      if (s.views > 0) {
        Text(
            "👁 ${s.views}" + if (s.reactions > 0) " ❤ ${s.reactions}" else "",
            color = Color.White,
            fontSize = 11.sp,
            modifier =
                Modifier.align(Alignment.TopStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(.55f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
        )
      }
    }
  }
}
