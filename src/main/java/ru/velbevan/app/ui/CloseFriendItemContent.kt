/*
 * Draws one selectable row of a close-friends list inside a lazy list item, with an avatar, the
 * display name and a round check mark. The row reads and writes the caller's chosen list of user
 * ids. That list is snapshot state, so a tap that adds or removes an id causes recomposition, and
 * the mark flips on the next frame.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.CloseFriendItem
import ru.velbevan.app.R

internal class CloseFriendItemContent(
    private val items: List<CloseFriendItem>,
    private val chosen: SnapshotStateList<Int>,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside items.
        val item = items[index]
        // Selection comes from whether the user id is in chosen, not from a per-row flag, so other
        // code that edits chosen also updates this row.
        val isOn = item.user.id in chosen
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // isOn holds the value from the last composition. A tap removes an id that is
                    // already present and adds the id only when it is absent.
                    if (isOn) chosen.remove(item.user.id) else chosen.add(item.user.id)
                }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(item.user, 42.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all the width left after the avatar and spacer, which
            // pushes the check circle to the right edge.
            Text(
                vm.displayName(item.user),
                modifier = Modifier.weight(1f),
                color = C.text,
                fontSize = 16.sp,
            )
            // When selected, the circle is filled green with a white check. When unselected, it is
            // transparent with a 2dp muted border.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(if (isOn) Color(0xFF34C759) else Color.Transparent)
                    .then(
                        if (!isOn) Modifier.border(2.dp, C.muted, CircleShape)
                        else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (isOn) {
                    Ico(R.drawable.ic_check, Color.White, 16.dp)
                }
            }
        }
    }
}
