/*
 * Draws the settings header for the given user: avatar, name, a contact line and a chevron.
 * Tapping anywhere on the row switches the main tab to the profile. A null user still renders,
 * with an empty name and the fallback contact text.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.MainTab
import ru.velbevan.app.User

@Composable
fun ColumnScope.SettingsProfileContent(vm: AppViewModel, me: User?) {
    // clickable comes before padding, so the 14dp padding is inside the tap area.
    Row(
        Modifier.fillMaxWidth().clickable { vm.tab = MainTab.Profile }.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(me, 60.dp, false)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column the width left after the avatar and chevron, keeping the
        // chevron in view when text is long.
        Column(Modifier.weight(1f)) {
            // For the contact line below, phone "123" and username "bob" give "123 · @bob"; with
            // neither, it shows "Аккаунт".
            Text(me?.name.orEmpty(), color = C.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Phone and "@username", whichever are present
            Text(
                listOfNotNull(me?.phone, me?.let { u -> u.username?.let { "@$it" } }).joinToString(" · ")
                    .ifEmpty { "Аккаунт" },
                color = C.muted,
                fontSize = 14.sp,
                maxLines = 1,
            )
        }
        Text("›", color = C.muted, fontSize = 22.sp)
    }
}
