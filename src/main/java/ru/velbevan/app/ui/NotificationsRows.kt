/*
 * Draws one toggle row per notification category for the current user. Each toggle calls
 * vm.setNotifyType with the new value in its category's positional slot and null in every earlier
 * slot. The private, group and channel rows also get an action that stores their type key in
 * exceptionsOf, and their subtitles come from sub.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.User

// sub builds the subtitle of a chat type row from the per-chat exceptions
@Composable
fun ColumnScope.NotificationsRows(me: User?, vm: AppViewModel, customIds: Set<Int>, exceptionsOf: MutableState<String>, sub: (AppViewModel, Set<Int>, Boolean, String) -> String) {
    // A null user shows every category as switched on.
    val privateOn = me == null || me.notifyPrivate
    // The value goes first, so only the private-chats flag is passed.
    ToggleRow("Личные чаты", sub(vm, customIds, privateOn, "private"), privateOn, R.drawable.ic_person, action = { exceptionsOf.value = "private" }) { vm.setNotifyType(it) }
    RowDivider(64.dp)
    val groupsOn = me == null || me.notifyGroups
    ToggleRow("Группы", sub(vm, customIds, groupsOn, "group"), groupsOn, R.drawable.ic_group, action = { exceptionsOf.value = "group" }) { vm.setNotifyType(null, it) }
    RowDivider(64.dp)
    val channelsOn = me == null || me.notifyChannels
    ToggleRow("Каналы", sub(vm, customIds, channelsOn, "channel"), channelsOn, R.drawable.ic_campaign, action = { exceptionsOf.value = "channel" }) { vm.setNotifyType(null, null, it) }
    RowDivider(64.dp)
    val storiesOn = me == null || me.notifyStories
    // Stories and reactions have fixed subtitles and no exceptions action.
    ToggleRow("Истории", if (storiesOn) "Новые истории собеседников" else "Выключены", storiesOn, R.drawable.ic_play) { vm.setNotifyType(null, null, null, it) }
    RowDivider(64.dp)
    val reactionsOn = me == null || me.notifyReactions
    ToggleRow("Реакции", if (reactionsOn) "На ваши сообщения" else "Выключены", reactionsOn, R.drawable.ic_heart) { vm.setNotifyType(null, null, null, null, it) }
}
