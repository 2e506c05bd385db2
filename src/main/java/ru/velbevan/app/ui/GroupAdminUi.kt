/*
 * Builds the Compose screens a group or channel admin uses: the management section, the
 * permissions page, the ban list, the action log and the admin-rights dialog. Controls read their
 * state from a Chat taken from the view model and send changes through view model calls such as
 * groupSettings, setRole and unbanMember, each keyed by a string field name. Which rows appear
 * depends on chat.can with a right key ("info", "invite", "ban") and on myRole being "owner".
 * Sub-pages are opened through the onOpen callback with a page key. The ban and log pages start a
 * load on entry and show a spinner while the view model's list is still null.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.GroupMember
import ru.velbevan.app.R

// Экраны администрирования группы: управление, разрешения, баны, журнал действий, права админа.

@Composable
fun GroupManageSection(vm: AppViewModel, chat: Chat, onOpen: (String) -> Unit) {
    // Rows come in a fixed order, and most are preceded or followed by a divider. A channel with
    // "info" gets the comments, signatures and join-approval switches. A group with "info" gets
    // forum, join approval and a permissions row. Each switch sends a one-entry map with its own
    // key to groupSettings.
    TgSection("Управление") {
        if (chat.isChannel) {
            if (chat.can("info")) {
                SwitchRow("Комментарии", "Подписчики могут обсуждать посты",
                    chat.comments, { vm.groupSettings(chat.id, mapOf("comments" to it)) })
                RowDivider(16.dp)
                SwitchRow("Подписывать посты", "Под постом — имя администратора, который его отправил",
                    chat.signatures, { vm.groupSettings(chat.id, mapOf("signatures" to it)) })
                RowDivider(16.dp)
                SwitchRow("Вступление по заявке", "Новые подписчики ждут одобрения",
                    chat.joinApproval, { vm.groupSettings(chat.id, mapOf("join_approval" to it)) })
                RowDivider(16.dp)
            }
        } else if (chat.can("info")) {
            // Toggling topics first removes this chat's entry from vm.topicOf, then sends the new
            // "forum" value.
            SwitchRow("Темы", "Обсуждения по темам, как форум", chat.forum,
                { vm.topicOf.remove(chat.id); vm.groupSettings(chat.id, mapOf("forum" to it)) })
            RowDivider(16.dp)
            SwitchRow("Вступление по заявке", "Новые участники ждут одобрения администратора",
                chat.joinApproval, { vm.groupSettings(chat.id, mapOf("join_approval" to it)) })
            RowDivider(16.dp)
            ManageRow(
                R.drawable.ic_lock, "Разрешения",
                permsSummary(chat)
            ) { onOpen("perms") }
            RowDivider(58.dp)
        }
        if (chat.can("invite")) {
            ManageRow(R.drawable.ic_person_add, "Ссылки-приглашения",
                "название, срок, лимит, кто пришёл") { onOpen("links") }
            RowDivider(58.dp)
        }
        if (chat.can("info")) {
            // The remembered flag sits inside the "info" branch, so it is tied to this position in
            // the composition and is lost if the branch stops being drawn.
            val reactionsOpen = remember { mutableStateOf(false) }
            // A null list reads as all reactions allowed and an empty list as reactions off. Any
            // other list is joined with spaces, so listOf("👍", "🔥") shows as "👍 🔥".
            val subtitle = when (chat.reactions) {
                null -> "все"
                // A when branch with a value compares with equals, so any empty list matches here,
                // not only this instance.
                emptyList<String>() -> "выключены"
                else -> chat.reactions.joinToString(" ")
            }
            ManageRow(R.drawable.ic_heart, "Реакции", subtitle) { reactionsOpen.value = true }
            RowDivider(58.dp)
            if (reactionsOpen.value) ReactionsDialog(vm, chat) { reactionsOpen.value = false }
        }
        // The requests row appears only while join approval is on and the user has "invite". With
        // zero pending requests the subtitle is null, so ManageRow draws no second line.
        if (chat.joinApproval && chat.can("invite")) {
            ManageRow(R.drawable.ic_person_add, "Заявки на вступление",
                if (chat.joinRequests > 0) "ждут: ${chat.joinRequests}" else null) { onOpen("requests") }
            RowDivider(58.dp)
        }
        if (chat.can("ban")) {
            ManageRow(R.drawable.ic_block, "Заблокированные", null) { onOpen("bans") }
            RowDivider(58.dp)
        }
        // Statistics and the action log are shown to anyone who reaches this section, with no
        // right check.
        ManageRow(R.drawable.ic_info, "Статистика", null) { onOpen("stats") }
        RowDivider(58.dp)
        ManageRow(R.drawable.ic_history, "Журнал действий", null) { onOpen("log") }
        // The three owner blocks each draw their divider before their row, so the last visible row
        // never has a divider after it.
        if (chat.myRole == "owner") {
            val transferOpen = remember { mutableStateOf(false) }
            RowDivider(58.dp)
            ManageRow(R.drawable.ic_person, "Передать права владельца",
                "новый владелец получит все права") { transferOpen.value = true }
            if (transferOpen.value) TransferOwnerDialog(vm, chat.id) { transferOpen.value = false }
        }
        if (chat.myRole == "owner" && !chat.isChannel) {
            RowDivider(58.dp)
            // Anonymous mode has no field of its own; it is read as the "anon" key in myRights,
            // and the switch is offered only in groups.
            val anon = chat.myRights.contains("anon")
            SwitchRow("Анонимно", "Мои сообщения — от имени группы, без моего имени",
                anon, { vm.setAnonymous(chat.id, it) })
        }
        if (chat.myRole == "owner") {
            val deleteOpen = remember { mutableStateOf(false) }
            RowDivider(58.dp)
            ManageRow(R.drawable.ic_delete_forever,
                if (chat.isChannel) "Удалить канал" else "Удалить группу",
                "у всех участников, без возврата") { deleteOpen.value = true }
            if (deleteOpen.value) {
                // Only the confirm button calls deleteGroup. Dismissing, tapping outside or
                // pressing "Отмена" just clears the flag.
                AlertDialog(
                    onDismissRequest = { deleteOpen.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            vm.deleteGroup(chat.id)
                            deleteOpen.value = false
                        }) { Text("Удалить", color = Color(0xFFE53935)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { deleteOpen.value = false }) {
                            Text("Отмена", color = C.muted)
                        }
                    },
                    title = { Text(if (chat.isChannel) "Удалить канал «${chat.title}»?"
                    else "Удалить группу «${chat.title}»?", color = C.text) },
                    text = { Text(if (chat.isChannel) "Канал исчезнет у всех подписчиков и обратно не вернётся."
                    else "Группа исчезнет у всех участников и обратно не вернётся.",
                        color = C.muted) },
                    containerColor = C.card
                )
            }
        }
    }
}

/**
 * Only settings that differ from their defaults are listed, in a fixed order. For example,
 * slowMode = 30 with permMedia = false gives "медленный режим, без медиа", and no differences give
 * "по умолчанию". permInvite is never mentioned here.
 */
private fun permsSummary(c: Chat): String {
    val parts = mutableListOf<String>()
    if (c.slowMode > 0) parts.add("медленный режим")
    if (!c.permMedia) parts.add("без медиа")
    if (c.hideHistory) parts.add("история скрыта")
    if (c.newbieMinutes > 0) parts.add("ограничения для новичков")
    return parts.joinToString(", ").ifEmpty { "по умолчанию" }
}

@Composable
private fun ManageRow(icon: Int, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ico(icon, C.muted, 22.dp)
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = C.text, fontSize = 16.sp)
            if (subtitle != null) Text(subtitle, color = C.muted, fontSize = 13.sp)
        }
        Text("›", color = C.muted, fontSize = 20.sp)
    }
}

@Composable
fun GroupPermsPage(vm: AppViewModel, chatId: Int, onBack: () -> Unit) {
    // If the chat is missing from vm.chats the page draws nothing and registers no BackHandler, so
    // back handling falls to outer handlers.
    val chat = vm.chats[chatId] ?: return
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar("Разрешения", onBack, C.screen)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TgSection("Что могут участники") {
                SwitchRow("Отправлять медиа", "Фото, видео, файлы, голосовые и стикеры",
                    chat.permMedia, { vm.groupSettings(chatId, mapOf("perm_media" to it)) })
                RowDivider(16.dp)
                SwitchRow("Добавлять участников", null,
                    chat.permInvite, { vm.groupSettings(chatId, mapOf("perm_invite" to it)) })
                Spacer(Modifier.height(4.dp))
            }
            TgSection("Медленный режим") {
                Text("Как часто участник может писать. На администраторов не действует.",
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 8.dp),
                    color = C.muted, fontSize = 13.sp)
                // slow_mode values are in seconds, matching the labels in SLOW_OPTIONS.
                SegmentRow(SLOW_OPTIONS, chat.slowMode, vm, chatId, "slow_mode")
            }
            TgSection("Ограничения для новичков") {
                Text("Первое время после вступления участник не может отправлять ссылки и медиа — защита от спам-ботов.",
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 8.dp),
                    color = C.muted, fontSize = 13.sp)
                // newbie_minutes values are in minutes, so 1440 is the "1 д" choice (24 × 60).
                SegmentRow(NEWBIE_OPTIONS, chat.newbieMinutes, vm, chatId, "newbie_minutes")
            }
            TgSection("История чата") {
                SwitchRow("Скрыть от новых участников",
                    "Новые участники увидят только сообщения после вступления",
                    chat.hideHistory, { vm.groupSettings(chatId, mapOf("hide_history" to it)) })
                Spacer(Modifier.height(4.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Each pair is the value sent to the server and its label. The first component is also compared
 * with chat.newbieMinutes to pick the highlighted cell.
 */
private val NEWBIE_OPTIONS = listOf(0 to "Выкл", 5 to "5 мин", 10 to "10 мин",
    30 to "30 мин", 60 to "1 ч", 1440 to "1 д")

/**
 * The values are seconds: 300 is "5 мин" and 3600 is "1 ч". A value of 0 turns slow mode off,
 * which matches the slowMode > 0 check in permsSummary.
 */
private val SLOW_OPTIONS = listOf(0 to "Выкл", 10 to "10 с", 30 to "30 с", 60 to "1 мин",
    300 to "5 мин", 900 to "15 мин", 3600 to "1 ч")

/**
 * The list order sets the switch order in AdminRightsDialog. The first components are the right
 * keys kept in member.rights and passed to setRole.
 */
private val RightTitles = listOf(
    "info" to "Изменять профиль и настройки",
    "delete" to "Удалять чужие сообщения",
    "ban" to "Удалять и блокировать участников",
    "invite" to "Приглашать по ссылке",
    "pin" to "Закреплять сообщения",
    "admins" to "Назначать администраторов",
    "anon" to "Анонимно — писать от имени группы"
)

/**
 * Cells get equal width through weight(1f). The cell whose value equals current is highlighted; if
 * current matches no option, none is. A tap sends key to value even when that cell is already
 * selected.
 */
@Composable
private fun SegmentRow(
    options: List<Pair<Int, String>>, current: Int, vm: AppViewModel, chatId: Int, key: String
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 0.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        for ((value, label) in options) {
            val selected = current == value
            Text(
                label,
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (selected) C.segmentSel else C.field)
                    .clickable { vm.groupSettings(chatId, mapOf(key to value)) }
                    .padding(vertical = 8.dp),
                color = if (selected) C.accentText else C.muted,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun BansPage(vm: AppViewModel, chatId: Int, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // The load runs when the page enters composition and again if chatId changes. Until
    // vm.groupBans is filled, it stays null and the spinner shows.
    LaunchedEffect(chatId) { vm.loadBans(chatId) }
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar("Заблокированные", onBack, C.screen)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            val bans = vm.groupBans
            when {
                bans == null -> CircularProgressIndicator(
                    Modifier.padding(24.dp), color = C.accent)
                bans.isEmpty() -> CenterNote(
                    "Никто не заблокирован. Заблокированный не может вернуться по ссылке.")
                else -> CardBox {
                    // A divider goes before every row except the first, so none sits above the
                    // list or below it.
                    bans.forEachIndexed { i, b ->
                        if (i > 0) RowDivider(70.dp)
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Avatar(b.user, 44.dp, false)
                            Spacer(Modifier.width(12.dp))
                            Text(vm.displayName(b.user), Modifier.weight(1f),
                                color = C.text, fontSize = 16.sp)
                            Text("Разблокировать",
                                Modifier.clip(RoundedCornerShape(10.dp))
                                    .clickable { vm.unbanMember(chatId, b.user.id) }
                                    .padding(8.dp),
                                color = C.accentText, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ChatLogPage(vm: AppViewModel, chatId: Int, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // This uses the same load-on-entry pattern as BansPage, with vm.groupLog null meaning still
    // loading.
    LaunchedEffect(chatId) { vm.loadLog(chatId) }
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar("Журнал действий", onBack, C.screen)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            val log = vm.groupLog
            when {
                log == null -> CircularProgressIndicator(
                    Modifier.padding(24.dp), color = C.accent)
                log.isEmpty() -> CenterNote(
                    "Пока пусто. Здесь будут действия администраторов.")
                else -> CardBox {
                    log.forEachIndexed { i, e ->
                        if (i > 0) RowDivider(16.dp)
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                            // The line is actor, action title and, when present and non-empty, the
                            // target name. An actor "Admin", title "заблокировал" and target
                            // "User" give "Admin заблокировал User". A null or nameless target
                            // leaves just the first two parts.
                            val line = buildString {
                                append(e.actor.name).append(' ').append(e.title)
                                if (e.target != null && e.target.name.isNotEmpty()) {
                                    append(' ').append(e.target.name)
                                }
                            }
                            Text(line, color = C.text, fontSize = 15.sp)
                            // Details are skipped when empty or when they equal the target name
                            // already in the line, and are cut to two lines.
                            if (e.details.isNotEmpty() && e.target?.name != e.details) {
                                Text(e.details, color = C.muted, fontSize = 13.sp, maxLines = 2)
                            }
                            // The day label uses the parsed date, while the time is formatted from
                            // the raw string. If createdAt is null or does not parse, an empty
                            // text is still drawn, so the row keeps its third line.
                            val date = e.createdAt?.let { Fmt.parse(it) }
                            Text(if (e.createdAt != null && date != null)
                                "${Fmt.dayLabel(date)}, ${Fmt.time(e.createdAt)}" else "",
                                color = C.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
fun AdminRightsDialog(
    vm: AppViewModel, chatId: Int, member: GroupMember, iAmOwner: Boolean, onClose: () -> Unit
) {
    // An existing admin starts with its current rights. Anyone else starts with five defaults,
    // without "admins" or "anon". remember has no key, so a different member passed while the
    // dialog is open would not reset these values.
    val rights = remember {
        mutableStateOf(
            if (member.role == "admin") member.rights.toSet()
            else setOf("info", "delete", "ban", "invite", "pin")
        )
    }
    // The title starts from the member's current title and is edited locally until confirm.
    val title = remember { mutableStateOf(member.title) }
    // Confirm sends the role, rights and title in one setRole call. The rights and title are always
    // sent, even when unchanged.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                vm.setRole(chatId, member.user.id, "admin", rights.value, title.value)
                onClose()
            }) { Text(if (member.role == "admin") "Сохранить" else "Назначить админом") }
        },
        dismissButton = {
            if (member.role == "admin") {
                // Removing the admin role calls setRole with "member" and without rights or title
                // arguments.
                TextButton(onClick = { vm.setRole(chatId, member.user.id, "member"); onClose() }) {
                    Text("Снять админа", color = Color(0xFFE53935))
                }
            } else {
                TextButton(onClick = onClose) { Text("Отмена", color = C.muted) }
            }
        },
        title = { Text("Права: ${vm.displayName(member.user)}", color = C.text,
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for ((key, label) in RightTitles) {
                    // Non-owners never see the "admins" switch. An admin who already holds
                    // "admins" keeps it in the set, and it is sent back unchanged on confirm.
                    if (key == "admins" && !iAmOwner) continue
                    // Each toggle builds a new set with + or − and assigns it, so the state change
                    // triggers recomposition. Adding a key already present leaves the set
                    // unchanged.
                    SwitchRow(label, null, rights.value.contains(key),
                        { on -> rights.value = if (on) rights.value + key else rights.value - key })
                }
                Spacer(Modifier.height(8.dp))
                Text("Подпись (видна в списке участников)", color = C.muted, fontSize = 13.sp)
                Box(
                    Modifier.fillMaxWidth().padding(top = 6.dp)
                        .clip(RoundedCornerShape(10.dp)).background(C.field)
                        .border(0.5.dp, C.hair, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // Box stacks its children, so the hint is drawn under the empty field and
                    // disappears once any text is typed.
                    if (title.value.isEmpty()) {
                        Text("админ", color = C.muted, fontSize = 15.sp)
                    }
                    BasicTextField(
                        value = title.value,
                        onValueChange = { title.value = it.take(16) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(color = C.text, fontSize = 15.sp),
                        cursorBrush = SolidColor(C.accent)
                    )
                }
            }
        },
        containerColor = menuBg
    )
}
