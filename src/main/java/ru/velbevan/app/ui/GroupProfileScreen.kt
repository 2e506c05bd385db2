/*
 * Renders the profile of a group or channel and routes to its admin subpages. A saveable page key
 * chooses between the profile itself and one subpage. The profile shows the header, quick actions,
 * links, the admin section, members, and report or leave rows. Several local state holders open
 * dialogs that are drawn after the main column. Member actions, edits, additions and ownership
 * transfer all end in AppViewModel calls. Transfer runs in steps: picking a member, confirming,
 * calling vm.requestTransfer, and then TransferPasswordDialog, which is driven by vm.transferAsk.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.GroupMember
import ru.velbevan.app.R

// ── Профиль группы или канала и страницы администратора ──────────────────────

@Composable
fun GroupProfileScreen(vm: AppViewModel, chatId: Int) {
    // With no entry for chatId in vm.chats, nothing is drawn.
    val chat = vm.chats[chatId] ?: return
    // Открытая страница администратора ("" — сам профиль); ключи те, что отдаёт GroupManageSection.
    var page by rememberSaveable { mutableStateOf("") }
    // While a subpage is open only the subpage is drawn, and the early return keeps the profile
    // and its dialogs out of composition.
    if (page.isNotEmpty()) {
        // System back goes to the profile instead of leaving it.
        BackHandler { page = "" }
        val back = { page = "" }
        when (page) {
            "perms" -> GroupPermsPage(vm, chatId, back)
            "links" -> InviteLinksPage(vm, chatId, back)
            "requests" -> JoinRequestsPage(vm, chatId, back)
            "bans" -> BansPage(vm, chatId, back)
            "stats" -> StatsPage(vm, chatId, back)
            "log" -> ChatLogPage(vm, chatId, back)
            "edit" -> GroupEditPage(vm, chat, back)
        }
        return
    }
    val clipboard = LocalClipboardManager.current
    // This is kept as a MutableState holder rather than a delegated var, so the remembered confirm
    // lambda below reads and clears this same holder.
    val leaveAsk = remember { mutableStateOf(false) }
    // Each non-null holder here opens its dialog after the main column, and clearing it closes
    // that dialog.
    var memberMenu by remember { mutableStateOf<GroupMember?>(null) }
    var rightsFor by remember { mutableStateOf<GroupMember?>(null) }
    var restrictFor by remember { mutableStateOf<GroupMember?>(null) }
    var adding by remember { mutableStateOf(false) }
    // The value is keyed by chatId so that a link fetched for one chat is not shown for another.
    var invite by remember(chatId) { mutableStateOf<String?>(null) }
    // The link is fetched only with the invite permission; while invite is null, the invite link
    // and reset rows stay hidden.
    LaunchedEffect(chatId) { if (chat.can("invite")) invite = vm.groupInviteLink(chatId) }
    // Null means the list is not loaded yet, and it drives the loading line in the members
    // section.
    val members = vm.members[chatId]
    val channel = chat.isChannel
    Column(Modifier.fillMaxSize().background(C.screen)) {
        // The top bar's back button closes the peer profile; the edit link needs the info
        // permission.
        TopBar("", { vm.closePeerProfile() }, C.screen, right = {
            if (chat.can("info")) LinkButton("Изменить") { page = "edit" }
            Spacer(Modifier.width(8.dp))
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            Column(Modifier.fillMaxWidth().padding(bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.clip(CircleShape)) { Avatar(vm.chatFace(chat), 108.dp, false) }
                Spacer(Modifier.height(14.dp))
                Text(vm.chatTitle(chat), color = C.text, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
                // Channels count subscribers and groups count members, with the word form picked
                // by subscribersWord or membersWord from membersCount.
                Text(if (channel) subscribersWord(chat.membersCount) else membersWord(chat.membersCount), color = C.muted, fontSize = 15.sp)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chat tile only closes the profile.
                ActionTile(R.drawable.ic_chat, "Чат", Modifier.weight(1f)) { vm.closePeerProfile() }
                // The tile shows the action a tap performs: a muted chat shows the bell with the
                // unmute label.
                ActionTile(if (chat.muted) R.drawable.ic_bell else R.drawable.ic_bell_off, if (chat.muted) "Вкл. звук" else "Без звука", Modifier.weight(1f)) { vm.toggleMute(chatId) }
                ActionTile(R.drawable.ic_search, "Поиск", Modifier.weight(1f)) { vm.openChatSearch() }
                // Both this tile and the bottom leave row open the same confirmation.
                ActionTile(R.drawable.ic_logout, "Выйти", Modifier.weight(1f)) { leaveAsk.value = true }
            }
            Spacer(Modifier.height(8.dp))
            CardBox {
                // A blank description is hidden, just like a missing one.
                chat.about?.takeIf { it.isNotBlank() }?.let { InfoLine(it, "Описание"); RowDivider(18.dp) }
                chat.username?.let { u ->
                    val link = "${vm.api.baseUrl}/app/c/$u"
                    InfoLine(link, "Ссылка") { clipboard.setText(AnnotatedString(link)); vm.toast("Ссылка скопирована") }
                    RowDivider(18.dp)
                }
                invite?.let { link ->
                    InfoLine(link, "Ссылка-приглашение") { clipboard.setText(AnnotatedString(link)); vm.toast("Ссылка скопирована") }
                    RowDivider(18.dp)
                    // The callback replaces invite with the link returned by the reset, so the row
                    // above shows the new one.
                    SettingsRow("Сбросить ссылку", color = C.danger) { vm.resetGroupInvite(chatId) { invite = it } }
                    RowDivider(18.dp)
                }
                SettingsRow("Звук уведомлений", R.drawable.ic_bell, IconColors.Red) { vm.chatSoundFor = chatId }
            }
            // GroupManageSection reports a subpage key, which becomes page and switches to that
            // subpage on recomposition.
            if (chat.isAdmin) GroupManageSection(vm, chat) { page = it }
            if (channel) SimilarChannels(vm, chatId)
            // Subscribers of a channel see no member list; channel admins and every group member
            // do.
            if (!channel || chat.isAdmin) TgSection(if (channel) "Подписчики" else "Участники") {
                if (chat.can("invite")) {
                    SettingsRow("Добавить участников", R.drawable.ic_person_add, IconColors.Blue) { adding = true }
                    RowDivider(58.dp)
                }
                // A null list shows the loading line, and orEmpty then renders no rows.
                if (members == null) InfoLine("Загрузка…", "")
                members.orEmpty().forEachIndexed { i, m ->
                    if (i > 0) RowDivider(58.dp)
                    Row(
                        Modifier.fillMaxWidth().clickable { memberMenu = m }.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(m.user, 40.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(vm.displayName(m.user), color = C.text, fontSize = 16.sp)
                            Text(Fmt.lastSeen(m.user), color = C.muted, fontSize = 13.sp)
                        }
                        // Owners get a fixed label, admins get their custom title or the default
                        // when it is blank, and plain members get no label.
                        val role = when (m.role) { "owner" -> "владелец"; "admin" -> m.title.ifBlank { "админ" }; else -> null }
                        role?.let { Text(it, color = C.muted, fontSize = 13.sp) }
                    }
                }
            }
            CardBox {
                SettingsRow("Пожаловаться", R.drawable.ic_flag, IconColors.Red) { vm.reportTarget = ru.velbevan.app.ReportTarget(chatId = chatId) }
                RowDivider(58.dp)
                SettingsRow(if (channel) "Покинуть канал" else "Покинуть группу", color = C.danger) { leaveAsk.value = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    memberMenu?.let { m ->
        val close = { memberMenu = null }
        // For the user's own row the menu offers no actions; with vm.me null, no row counts as
        // mine.
        val mine = m.user.id == vm.me?.id
        AlertDialog(
            onDismissRequest = close,
            containerColor = C.card,
            title = { Text(vm.displayName(m.user), color = C.text) },
            text = {
                Column {
                    if (!mine) LinkButton("Написать") { close(); vm.openChatWith(m.user.id) }
                    // Rights can be granted or edited for anyone but the owner, and only with the
                    // admins permission.
                    if (!mine && m.role != "owner" && chat.can("admins"))
                        LinkButton(if (m.role == "admin") "Права администратора" else "Назначить администратором") { close(); rightsFor = m }
                    // Restricting, removing and banning apply only to plain members, so an admin
                    // must lose admin rights before these options show.
                    if (!mine && m.role == "member" && chat.can("ban")) {
                        LinkButton("Ограничить") { close(); restrictFor = m }
                        LinkButton(if (channel) "Удалить из канала" else "Удалить из группы", color = C.danger) { close(); vm.removeMember(chatId, m.user.id) }
                        // Blocking is the same removal call with ban set.
                        LinkButton("Заблокировать", color = C.danger) { close(); vm.removeMember(chatId, m.user.id, ban = true) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Закрыть") } },
        )
    }
    // The rights dialog is told whether the current user is the owner.
    rightsFor?.let { AdminRightsDialog(vm, chatId, it, chat.myRole == "owner") { rightsFor = null } }
    restrictFor?.let { RestrictDialog(vm, chatId, it) { restrictFor = null } }
    // The dialog clears adding through onDismiss after adding or cancelling.
    if (adding) AddMembersDialog(vm, chatId) { adding = false }
    if (leaveAsk.value) {
        AlertDialog(
            onDismissRequest = { leaveAsk.value = false },
            containerColor = C.card,
            title = { Text(if (channel) "Покинуть канал?" else "Покинуть группу?", color = C.text) },
            text = { Text("«${vm.chatTitle(chat)}»", color = C.muted) },
            confirmButton = {
                // Tapping this button closes the leave prompt and removes the current user from this chat.
                TextButton(
                    onClick = remember(vm, chatId) {
                        {
                            leaveAsk.value = false
                            // With no current user (me is null), only the prompt closes and nothing is
                            // removed.
                            vm.me?.let { vm.removeMember(chatId, it.id) }
                        }
                    },
                    content = GroupProfileLeaveLabel(channel),
                )
            },
            dismissButton = { TextButton(onClick = { leaveAsk.value = false }) { Text("Отмена") } },
        )
    }
}

/**
 * Returns the button content as a RowScope lambda so it can be passed as TextButton's content; the
 * label follows group or channel wording.
 */
private fun GroupProfileLeaveLabel(channel: Boolean): @Composable RowScope.() -> Unit = {
    Text(if (channel) "Покинуть канал" else "Покинуть группу", color = C.danger)
}

/** Название, описание, публичное имя и фото группы. */
@Composable
private fun GroupEditPage(vm: AppViewModel, chat: Chat, onBack: () -> Unit) {
    // The fields are seeded once from chat, and remember has no key, so later updates to chat do
    // not overwrite edits in progress.
    val title = remember { mutableStateOf(chat.title.orEmpty()) }
    val about = remember { mutableStateOf(chat.about.orEmpty()) }
    val username = remember { mutableStateOf(chat.username.orEmpty()) }
    // A picked image goes to setGroupAvatar at once, independent of the Готово button; cancelling
    // returns null and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.setGroupAvatar(chat.id, it) } }
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar(if (chat.isChannel) "Канал" else "Группа", onBack, C.screen, right = {
            LinkButton("Готово", enabled = title.value.isNotBlank()) {
                // Title and description are trimmed; a blank username becomes null, while a
                // non-blank one is passed as typed. The page closes right after the call.
                vm.editGroup(chat.id, title.value.trim(), about.value.trim(), username.value.ifBlank { null }); onBack()
            }
            Spacer(Modifier.width(8.dp))
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.clip(CircleShape).clickable { picker.launch("image/*") }) { Avatar(vm.chatFace(chat), 96.dp, false) }
                LinkButton("Выбрать фото") { picker.launch("image/*") }
            }
            CardBox {
                // Input is cut to 128 characters for the title and 255 for the description, so
                // pasting 300 characters into the title keeps the first 128.
                CellField("Название", title.value, { title.value = it.take(128) }, "Название")
                RowDivider(16.dp)
                CellField("Описание", about.value, { about.value = it.take(255) }, "Необязательно")
            }
            CardTitle("Публичная ссылка")
            // The username field edits the same state that Готово reads.
            CardBox { EditProfileUsernameField(username) }
            CardNote("С публичной ссылкой ${if (chat.isChannel) "канал" else "группу"} найдут в поиске.")
        }
    }
}

/** Выбор людей из личных чатов для добавления. */
@Composable
private fun AddMembersDialog(vm: AppViewModel, chatId: Int, onDismiss: () -> Unit) {
    // Ids already in the group are excluded; if members are not loaded, this set is empty and
    // nobody is excluded.
    val inGroup = vm.members[chatId].orEmpty().map { it.user.id }.toSet()
    // Candidates are the peers of the user's chats in sortedChats order; chats without a peer are
    // dropped, and bots are left out.
    val people = vm.sortedChats().mapNotNull { it.peer }.filter { it.id !in inGroup && !it.isBot }
    // Holds the selected user ids; tapping a row toggles its id.
    val chosen = remember { mutableStateListOf<Int>() }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text("Добавить участников", color = C.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // With no candidates a notice is shown, and the confirm button stays disabled
                // because nothing can be chosen.
                if (people.isEmpty()) Text("Некого добавить", color = C.muted)
                people.forEach { u ->
                    val on = u.id in chosen
                    Row(
                        Modifier.fillMaxWidth().clickable { if (on) chosen.remove(u.id) else chosen.add(u.id) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(u, 36.dp, false)
                        Spacer(Modifier.width(10.dp))
                        Text(vm.displayName(u), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
                        Radio(on)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = chosen.isNotEmpty(), onClick = { vm.addMembers(chatId, chosen.toList()); onDismiss() }) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/* --- Transfer ownership ---------------------------------------------- */

@Composable
fun TransferOwnerDialog(vm: AppViewModel, chatId: Int, onDismiss: () -> Unit) {
    // If vm.me is null, meId is null and no member is excluded by id; bots are still dropped.
    val meId = vm.me?.id
    // Excludes the current user and bots. If the member list for the chat isn't loaded, the list
    // is empty and the "no members" text is shown.
    val candidates = (vm.members[chatId] ?: emptyList())
        .filter { it.user.id != meId && !it.user.isBot }
    // Holds the member tapped in the list; while it is set, a second confirmation dialog is drawn
    // over the list.
    var confirm by remember { mutableStateOf<GroupMember?>(null) }
    // The outer dialog's only button is cancel; a member is chosen by tapping a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = C.text) } },
        title = { Text(stringResource(R.string.member_transfer), color = C.text) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text(
                    "Новый владелец получит все права, вы останетесь администратором.",
                    color = C.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                if (candidates.isEmpty()) Text("Нет участников, которым можно передать права", color = C.muted)
                // Tapping a row only sets confirm, which opens the second dialog; nothing is
                // transferred yet.
                candidates.forEach { m ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .clickable { confirm = m }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(m.user, 36.dp, false)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(vm.displayName(m.user), color = C.text, fontSize = 15.sp)
                            Text(
                                if (m.role == "admin") "администратор" else "участник",
                                color = C.muted, fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        },
        containerColor = C.card,
    )
    // Confirming clears confirm and closes the outer dialog before calling requestTransfer with
    // the chosen member.
    confirm?.let { target ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null; onDismiss()
                    vm.requestTransfer(chatId, target)
                }) { Text(stringResource(R.string.member_transfer), color = C.accentText) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.cancel), color = C.text) } },
            title = { Text(stringResource(R.string.member_transfer), color = C.text) },
            text = { Text("${vm.displayName(target.user)} станет владельцем. Отменить сможет только он.", color = C.muted) },
            containerColor = C.card,
        )
    }
}

/** Password prompt, shown while [AppViewModel.transferAsk] holds a
 *  chat id and user id. */
@Composable
fun TransferPasswordDialog(vm: AppViewModel) {
    // Nothing is drawn unless transferAsk is set. Per the doc comment, first is the chat id and
    // second the user id.
    val ask = vm.transferAsk ?: return
    // The password is held only in local composition state and is dropped when the dialog leaves
    // composition.
    var pwd by remember { mutableStateOf("") }
    // Dismissing clears transferAsk, which hides this dialog. Confirming calls transferOwner with
    // the chat id, user id and password but leaves transferAsk as it is, so the dialog stays until
    // the view model clears it.
    AlertDialog(
        onDismissRequest = { vm.transferAsk = null },
        confirmButton = {
            TextButton(onClick = { vm.transferOwner(ask.first, ask.second, pwd) }, enabled = pwd.isNotEmpty()) {
                Text(stringResource(R.string.member_transfer), color = C.accentText)
            }
        },
        dismissButton = { TextButton(onClick = { vm.transferAsk = null }) { Text(stringResource(R.string.cancel), color = C.text) } },
        title = { Text(stringResource(R.string.transfer_pwd_title), color = C.text) },
        text = {
            Column {
                Text("Чтобы передать права владельца, введите облачный пароль.", color = C.muted, fontSize = 14.sp)
                // Input is capped at 200 characters; an empty field keeps the confirm button
                // disabled.
                OutlinedTextField(
                    pwd, { pwd = it.take(200) }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        containerColor = C.card,
    )
}
