/*
 * Draws the control row for one sticker pack at position index within the list mine, and each
 * control calls the view model with the pack's id. Which arrows appear depends on index and mine
 * together. Up shows for any index above 0, and down shows for any index below mine's last index.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.StickerPack

// Per-pack actions in StickerManager: edit (own packs only), move up/down, remove.
internal class StickerManagerActions(
    private val pack: StickerPack,
    private val vm: AppViewModel,
    private val index: Int,
    private val mine: List<StickerPack>,
) {
    @Composable
    operator fun invoke() {
        if (pack.mine) Text("Изменить", Modifier.clip(RoundedCornerShape(10.dp))
            .clickable { vm.openMyPack(pack.id) }.padding(8.dp), color = C.accentText, fontSize = 14.sp)
        if (index > 0) RoundIcon(R.drawable.ic_arrow_up, tint = C.muted, size = 20.dp) { vm.moveStickerPack(pack.id, -1) }
        // Example: with three packs, index 0 gets only down, index 2 gets only up and index 1 gets
        // both. A list of one pack gets neither arrow.
        if (index < mine.lastIndex) RoundIcon(R.drawable.ic_arrow_down, tint = C.muted, size = 20.dp) { vm.moveStickerPack(pack.id, 1) }
        // Shown for every pack, owned or not, and it turns the pack off through setStickerPack
        // with false.
        Text("Убрать", Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.setStickerPack(pack.id, false) }
            .padding(8.dp), color = C.danger, fontSize = 14.sp)
    }
}
