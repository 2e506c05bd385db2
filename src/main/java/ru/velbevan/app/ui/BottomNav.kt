package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.MainTab
import ru.velbevan.app.R

private val navTabs = listOf(
    Triple(MainTab.Chats, R.drawable.ic_chat, "Чаты"),
    Triple(MainTab.Calls, R.drawable.ic_call, "Звонки"),
    Triple(MainTab.Contacts, R.drawable.ic_group, "Контакты"),
    Triple(MainTab.Settings, R.drawable.ic_more, "Настройки"),
)

/** Нижняя панель вкладок; выбранная вкладка — акцентом. */
@Composable
fun BottomNav(vm: AppViewModel) {
    Row(Modifier.fillMaxWidth().background(C.navBar).navigationBarsPadding().padding(vertical = 6.dp)) {
        for ((tab, icon, label) in navTabs) {
            val on = vm.tab == tab
            Column(
                Modifier.weight(1f).clickable { vm.tab = tab }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Ico(icon, if (on) C.accent else C.muted, 24.dp)
                Text(label, color = if (on) C.accent else C.muted, fontSize = 11.sp)
            }
        }
    }
}
