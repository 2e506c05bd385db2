/*
 * Draws a grid section heading as small gray upper-case text, padded on the left and vertically.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyGridItemScope.SectionTitle(title: String) {
    // Kotlin's uppercase() ignores the device locale, so a title such as "recent" always shows as
    // "RECENT".
    Text(
        title.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 4.dp),
        color = C.gray,
        fontSize = 12.sp
    )
}
