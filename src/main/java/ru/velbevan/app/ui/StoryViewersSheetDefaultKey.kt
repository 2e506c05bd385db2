/*
 * Shows who viewed a story in a tall bottom sheet titled «Просмотры», with a subtitle built by
 * storyViewersLabel from the viewer count. An empty list gets a single hint line instead of a
 * list. Otherwise each viewer gets a row with a 40 dp avatar and their name. Dismissing the sheet
 * is passed straight to onClose.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.User

/** Список зрителей истории в нижнем окне. */
@Composable
fun StoryViewersSheet(viewers: List<User>, onClose: () -> Unit) {
    AppBottomSheet(
        title = "Просмотры",
        subtitle = storyViewersLabel(viewers.size),
        tall = true,
        onDismiss = onClose,
    ) {
        // Checked before building the LazyColumn, so an empty list shows the hint text instead of
        // an empty area.
        if (viewers.isEmpty()) {
            Text(
                text = "Пока никто не смотрел",
                color = OnSurfaceVariant.copy(alpha = 0.6f),
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // No key is given, so rows are tracked by position, and reordering viewers
                // recomposes rows by index.
                items(
                    items = viewers,
                ) { viewer ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                    ) {
                        Avatar(viewer, 40.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(viewer.name, color = OnSurface, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
