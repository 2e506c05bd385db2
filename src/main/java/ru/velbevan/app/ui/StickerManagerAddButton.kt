/*
 * Renders a single pill-shaped label filled with a gradient. Tapping it calls setStickerPack with
 * the pack id and true, which mirrors the false sent by the remove action.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.StickerPack

// Button in StickerManager that enables a sticker pack.
internal class StickerManagerAddButton(
    private val vm: AppViewModel,
    private val pack: StickerPack,
) {
    @Composable
    operator fun invoke() {
        // Clip precedes background and clickable, so the gradient and the ripple both follow the
        // 14dp corners. Padding comes last, so it sits inside the filled, tappable area.
        Text("Добавить", Modifier.clip(RoundedCornerShape(14.dp)).background(accentGradient)
            .clickable { vm.setStickerPack(pack.id, true) }.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
