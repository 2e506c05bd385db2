/*
 * Draws the floating bottom tab bar, with one pill for each entry in NavItems. A pill is
 * highlighted when its tab equals vm.tab, and a tap writes that tab back to the view model. A red
 * counter on the Chats pill counts chats, not messages, that still need attention.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.MainTab
import ru.velbevan.app.R

/**
 * One shape is shared by shadow, clip and border so that their outlines coincide.
 */
private val NavShape = RoundedCornerShape(30.dp)

/**
 * List order is the left-to-right order of the tabs; each triple holds the tab, the icon resource
 * and the label.
 */
private val NavItems = listOf(
    Triple(MainTab.Chats, R.drawable.ic_chat, "Чаты"),
    Triple(MainTab.Calls, R.drawable.ic_call, "Звонки"),
    Triple(MainTab.Contacts, R.drawable.ic_group, "Контакты"),
    Triple(MainTab.Settings, R.drawable.ic_more, "Настройки"),
    Triple(MainTab.Profile, R.drawable.ic_person, "Профиль"),
)

/** Плавающий таб-бар поверх главного экрана; непрочитанные — бейджем на «Чатах». */
@Composable
fun FloatingNav(vm: AppViewModel, modifier: Modifier = Modifier) {
    // A chat counts once when it is neither archived nor muted and has unread messages or a manual
    // unread mark. For example, chats with 5 unread, with 0 unread but marked, and with 2 unread
    // but muted give 2.
    val unread = vm.chats.values.count { !it.archived && !it.muted && (it.unreadCount > 0 || it.markedUnread) }
    Row(
        modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .shadow(14.dp, NavShape, ambientColor = Color.Black.copy(alpha = 0.4f), spotColor = Color.Black.copy(alpha = 0.4f))
            .clip(NavShape)
            .background(C.navBar)
            .border(0.5.dp, C.hair, NavShape)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((tab, icon, label) in NavItems) {
            val sel = vm.tab == tab
            Box(
                Modifier.clip(RoundedCornerShape(24.dp))
                    .background(if (sel) C.navSel else Color.Transparent)
                    .clickable {
                        // Повторный выбор «Настроек» возвращает к корню настроек.
                        if (tab == MainTab.Settings) vm.settingsPage = null
                        vm.tab = tab
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Selection switches both the icon and the label to the accent colour.
                    Ico(icon, if (sel) C.accentText else C.muted, 24.dp)
                    Text(label, color = if (sel) C.accentText else C.muted, fontSize = 10.sp)
                }
                if (tab == MainTab.Chats && unread > 0) {
                    Box(Modifier.align(Alignment.TopEnd).height(16.dp).padding(start = 22.dp)) {
                        Box(Modifier.size(16.dp).clip(RoundedCornerShape(8.dp)).background(C.badge), contentAlignment = Alignment.Center) {
                            // Counts above 99 are shown as 99, so 150 unread chats read 99.
                            Text(if (unread > 99) "99" else unread.toString(), color = Color.White, fontSize = 9.sp)
                        }
                    }
                }
            }
        }
    }
}
