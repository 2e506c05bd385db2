/*
 * Draws a clickable, accent-coloured text label inside a grid item that calls onUploadGif when
 * tapped.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyGridItemScope.UploadGifItem(onUploadGif: Function0<Unit>) {
    // The outer 4dp padding sits outside the clip and click area, so taps there do nothing;
    // clipping before clickable keeps the ripple in 10dp rounded corners, and the inner 10dp
    // padding enlarges the tap target.
    Text(
        "\uff0b \u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c GIF",
        modifier = Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable { onUploadGif() }
            .padding(10.dp),
        color = C.accent,
        fontSize = 14.sp
    )
}
