/*
 * Draws one lazy-grid cell for the sticker at index i: a square rounded image, an optional emoji
 * at the bottom-left and a round ✕ at the top-right. Tapping the image closes the pack view and
 * sends the sticker, and the ✕ removes it from the pack identified by id.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Sticker

internal class MyPackEditorItemContent(val items: List<Sticker>, val vm: AppViewModel, val id: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Index i must be within items, since List.get throws otherwise.
        val st = items[i]
        Box(Modifier.aspectRatio(1f).padding(3.dp), Alignment.TopStart) {
            AsyncImage( // тап — послать этот стикер
                model = stickerModel(st.url), contentDescription = st.title,
                modifier = Modifier.matchParentSize().clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = vm.activeChatId != null) {
                        // Clears the pack view before sending, as PackViewSendSticker does.
                        vm.stickerPackView = null
                        vm.sendSticker(st)
                    },
            )
            // The emoji label is skipped only when the string is empty.
            if (st.emoji.isNotEmpty())
                Text(st.emoji, fontSize = 13.sp, modifier = Modifier.align(Alignment.BottomStart))
            // Removal works even without an active chat.
            Box( // ✕ — убрать из набора
                Modifier.align(Alignment.TopEnd).size(22.dp).clip(CircleShape)
                    .background(Color.Black.copy(0.55f))
                    .clickable { vm.removeMySticker(id, st) },
                Alignment.Center,
            ) { Text("✕", color = Color.White, fontSize = 11.sp) }
        }
    }
}
