/*
 * Compose dialogs for chat screens: clearing or deleting a chat, restricting a group member,
 * listing who read a message or reacted to it, editing per-contact privacy exceptions, and a
 * bot-command suggestion strip. Each dialog reads its data from AppViewModel or its parameters,
 * keeps only transient selections in remembered Compose state, and hands the final choice to a
 * view-model method when confirmed. ReadersDialog is driven by vm.readersOf: it shows while that
 * property is non-null and closes by setting it back to null. PrivacyExDialog loads its data
 * itself and rebuilds its editable selection whenever the loaded exceptions change.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.GroupMember
import ru.velbevan.app.User

/** Очистка истории / удаление чата у меня. */
@Composable
fun ClearChatDialog(vm: AppViewModel, chat: Chat, deleteChat: Boolean, onDismiss: () -> Unit) {
    // Whether the clear or delete also applies to the peer; it is read when confirm is clicked, so
    // the checkbox state at that moment is what reaches vm.clearChat.
    var both by remember { mutableStateOf(false) }
    val peer = chat.peer
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                vm.clearChat(chat.id, both, deleteChat)
            }) { Text(if (deleteChat) "Удалить чат?" else "Очистить историю?", color = C.text) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(if (deleteChat) "Удалить чат?" else "Очистить историю?", color = C.text) },
        text = {
            Column {
                Text(
                    if (deleteChat) "Чат пропадёт из списка. Если вам напишут — появится снова."
                    else "Все сообщения в этом чате будут удалены у вас.",
                    color = C.muted, fontSize = 14.sp
                )
                // The "also for the other side" option appears only in direct chats with a known
                // non-bot peer; elsewhere `both` stays false and is passed as false.
                if (chat.kind == "direct" && peer != null && !peer.isBot) {
                    // The whole row toggles the flag, not just the checkbox, so tapping the name
                    // text works too.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { both = !both }.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = both, onCheckedChange = { both = it })
                        Text("Удалить также для ${vm.displayName(peer)}", color = C.text, fontSize = 15.sp)
                    }
                }
            }
        },
        containerColor = C.card
    )
}

/** Ограничения участника: таймер/навсегда + запрет медиа. */
@Composable
fun RestrictDialog(vm: AppViewModel, chatId: Int, m: GroupMember, onDismiss: () -> Unit) {
    // Пункт списка: закрывает диалог и выполняет действие
    @Composable
    fun Option(label: String, danger: Boolean = false, onClick: () -> Unit) {
        Text(
            label,
            color = if (danger) C.danger else C.accentText,
            fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable {
                // Dismisses first, then runs the option's action, so every option closes the
                // dialog.
                onDismiss()
                onClick()
            }
                .padding(vertical = 9.dp)
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Ограничить: ${vm.displayName(m.user)}", color = C.text) },
        text = {
            Column {
                // Current read-only deadline, shown only when the member already has one.
                m.restrictedUntil?.let {
                    Text(
                        "Сейчас: только чтение до ${Fmt.listTime(it)}",
                        color = C.muted, fontSize = 13.sp
                    )
                }
                Text("Только чтение", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                // The third argument follows the label in hours: 1, 24 for a day, 168 = 7 × 24 for
                // a week.
                Option("На 1 час") { vm.restrictMember(chatId, m.user.id, 1) }
                Option("На сутки") { vm.restrictMember(chatId, m.user.id, 24) }
                Option("На неделю") { vm.restrictMember(chatId, m.user.id, 168) }
                // Permanent restriction passes no duration and sets the fourth argument to true.
                Option("Навсегда") { vm.restrictMember(chatId, m.user.id, null, true) }
                // Lifting with duration 0 is offered only while restrictedUntil is set.
                if (m.restrictedUntil != null) {
                    Option("Снять «только чтение»") { vm.restrictMember(chatId, m.user.id, 0) }
                }
                Text("Медиа", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                // The label and the value sent are both derived from the current restrictMedia
                // flag, so the same option either bans or allows media.
                Option(if (m.restrictMedia) "Разрешить фото, видео и файлы" else "Запретить фото, видео и файлы") {
                    vm.restrictMember(chatId, m.user.id, null, false, !m.restrictMedia)
                }
            }
        },
        containerColor = C.card
    )
}

/** Окно «кто прочитал/поставил реакцию». */
@Composable
fun ReadersDialog(vm: AppViewModel) {
    // Nothing is drawn while readersOf is null; closing clears it, which removes the dialog on the
    // next recomposition.
    val pair = vm.readersOf ?: return
    val readers = pair.second
    AlertDialog(
        onDismissRequest = { vm.readersOf = null },
        confirmButton = { TextButton(onClick = { vm.readersOf = null }) { Text("Закрыть") } },
        title = { Text("Прочитали", color = C.text) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // A null second component means the list has not arrived yet, so a spinner is
                // shown.
                if (readers == null) {
                    CircularProgressIndicator(color = C.accent)
                } else if (readers.readers.isEmpty() && readers.reacted.isEmpty()) {
                    // With both lists empty, `available` decides between "nobody has read it yet"
                    // and "list unavailable".
                    Text(
                        if (readers.available) "Пока никто не прочитал" else "Список недоступен",
                        color = C.muted
                    )
                } else {
                    readers.readers.forEach { item ->
                        val s = item.readAt?.let { "${Fmt.listTime(it)} ${Fmt.time(it)}" } ?: "прочитано"
                        PersonLine(vm, item.user, "\u2713\u2713 $s", item.reaction)
                    }
                    // Users who only reacted get their own section with an empty time string, so
                    // PersonLine shows no second line for them.
                    if (readers.reacted.isNotEmpty()) {
                        Text("Реакции", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                        readers.reacted.forEach { item ->
                            PersonLine(vm, item.user, "", item.reaction)
                        }
                    }
                }
            }
        },
        containerColor = C.card
    )
}

/**
 * One row: avatar, display name truncated to one line, an optional time line, and the reaction at
 * the right edge when present.
 */
@Composable
private fun PersonLine(vm: AppViewModel, user: User, time: String, reaction: String?) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(user, 36.dp, false)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(vm.displayName(user), color = C.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (time.isNotEmpty()) Text(time, color = C.muted, fontSize = 12.sp)
        }
        if (reaction != null) Text(reaction, fontSize = 20.sp)
    }
}

/** Точечные исключения из общих настроек приватности по одному контакту. */
@Composable
fun PrivacyExDialog(vm: AppViewModel, key: String, title: String, onDismiss: () -> Unit) {
    // Keyed on the privacy key, so exceptions are requested when the dialog opens or the key
    // changes.
    LaunchedEffect(key) { vm.loadPrivacyEx() }
    val ex = vm.privacyEx
    // Выбор: id -> "allow" / "deny"; нет записи — как общая настройка
    val choice = remember(ex) {
        mutableStateMapOf<Int, String>().apply {
            ex?.get(key)?.allow?.forEach { put(it.id, "allow") }
            ex?.get(key)?.deny?.forEach { put(it.id, "deny") }
        }
    }
    // Candidates in insertion order: existing allow entries, then deny entries, then direct-chat
    // peers that are not bots. putIfAbsent keeps the User already taken from the exception lists
    // and avoids duplicate rows.
    val people = remember(ex) {
        val map = LinkedHashMap<Int, User>()
        ex?.get(key)?.allow?.forEach { map[it.id] = it }
        ex?.get(key)?.deny?.forEach { map[it.id] = it }
        vm.chats.values.mapNotNull { it.peer }.filter { !it.isBot }.forEach { map.putIfAbsent(it.id, it) }
        map.values.toList()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val allow = choice.filterValues { it == "allow" }.keys.toList()
                val deny = choice.filterValues { it == "deny" }.keys.toList()
                vm.savePrivacyEx(key, allow, deny)
                onDismiss()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Исключения: $title", color = C.text) },
        text = {
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "«Всегда» — разрешено, даже если выбрано «никто»; «никогда» — запрещено, даже если «все».",
                    color = C.muted, fontSize = 13.sp
                )
                // Shown while exceptions are still loading; the people list still renders from
                // chat peers meanwhile.
                if (ex == null) CircularProgressIndicator(color = C.accent)
                people.forEach { user ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(user, 32.dp, false)
                        Spacer(Modifier.width(8.dp))
                        Text(vm.displayName(user), color = C.text, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Three segments per person; the empty value stands for "no exception" and
                        // matches when the map has no entry for the id.
                        listOf("" to "—", "allow" to "всегда", "deny" to "никогда").forEach { (v, label) ->
                            val sel = (choice[user.id] ?: "") == v
                            Text(
                                label,
                                color = if (sel) C.accentText else C.muted,
                                fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(if (sel) C.segmentSel else C.field)
                                    .clickable { if (v.isEmpty()) choice.remove(user.id) else choice[user.id] = v }
                                    .padding(horizontal = 6.dp, vertical = 4.dp)
                            )
                            Spacer(Modifier.width(3.dp))
                        }
                    }
                }
            }
        },
        containerColor = C.card
    )
}

/**
 * Подсказки команд бота, когда текст — «/» и начало команды.
 * Фильтруем по набранному префиксу (не больше 8); тап по команде передаёт её в onSend.
 */
@Composable
fun BotCommandsSuggest(chat: Chat?, text: String, onSend: (String) -> Unit) {
    // No suggestions when there is no chat or the chat has no bot command list.
    val all = chat?.botCommands ?: return
    // The whole text must be a slash plus up to 32 letters, digits or underscores. "/st" matches,
    // while "/start now" (with a space) or plain "hi" do not, and the strip hides.
    val m = Regex("^/([a-zA-Z0-9_]{0,32})$").find(text) ?: return
    // The prefix is lowercased before matching, so "/ST" filters commands starting with "st".
    val prefix = m.groupValues[1].lowercase()
    // Commands keep their list order, and at most the first eight matches are shown.
    val matches = all.filter { it.command.startsWith(prefix) }.take(8)
    if (matches.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().background(C.bg)) {
        // A tap sends the full command text, for example "/start", through onSend rather than
        // filling in the input field.
        matches.forEach { c ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onSend("/${c.command}") }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "/${c.command}  ",
                    color = C.accentText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The description is cut to one line so each suggestion row keeps the same height.
                Text(
                    c.description,
                    color = C.muted,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
