/*
 * Draws a chat's forum UI from AppViewModel state and sends each user action back to it.
 * TopicsScreen asks the view model to load topics, then lists them once vm.topicsOf holds them,
 * and opens TopicDialog to create or edit a topic. TopicBar shows the selected topic above a
 * conversation and returns to the list when tapped. JoinRequestsPage loads and lists pending join
 * requests with accept and decline actions. Topic id 0 is treated as the general branch: it has a
 * fixed title and "#" icon and gets no settings menu.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.R
import ru.velbevan.app.Topic
import ru.velbevan.app.previewText

// Скрин «Форум» — список веток (тем) одной чат-комнаты-форума.

internal val TopicEmojis = listOf("💬", "📌", "💼", "🚗", "🏠", "🎉", "📷", "🎮", "⚽", "🍔", "📚", "💡", "🛒", "✈️", "❤️", "🔥")

@Composable
fun TopicsScreen(vm: AppViewModel, chat: Chat) {
    // Keyed on chat.id, so loadTopics runs when the screen first appears and again only when the
    // chat changes, not on every recomposition.
    LaunchedEffect(chat.id) { vm.loadTopics(chat.id) }
    // Null means not loaded yet and shows the spinner below; an empty list shows an empty
    // LazyColumn instead.
    val topics = vm.topicsOf[chat.id]
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Topic?>(null) }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        // Свой хедер именно форума: назад, имя форума → карточка чата, счётчик тем + кнопка.
        Row(Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).clickable { vm.closeChat() }, contentAlignment = Alignment.Center) { Ico(R.drawable.ic_arrow_back, C.text, 24.dp) }
            Row(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { vm.openPeerProfile() }.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(vm.chatFace(chat), 42.dp, false)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(vm.chatTitle(chat), color = C.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // One is subtracted so the general branch is not counted: 4 topics show "3
                    // тем"; null gives 0, and an empty list gives -1, which coerceAtLeast lifts to
                    // 0.
                    Text("${(topics?.size?.minus(1) ?: 0).coerceAtLeast(0)} тем · ${chat.membersCount} участн.", color = C.muted, fontSize = 13.sp)
                }
            }
            // Кнопка создания новой темы.
            Box(Modifier.size(44.dp).clip(CircleShape).clickable { creating = true }, contentAlignment = Alignment.Center) { Ico(R.drawable.ic_add, C.accent, 26.dp) }
        }
        HorizontalDivider(color = C.hair)
        if (topics == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C.accent) }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Topic ids are the item keys, so they must be distinct within the list, as
                // LazyColumn requires.
                items(topics, key = { it.id }) { t ->
                    val isGeneral = t.id == 0
                    Row(
                        Modifier.fillMaxWidth().clickable { vm.openTopic(chat.id, t.id) }.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(42.dp).clip(CircleShape).background(C.accentSoft), contentAlignment = Alignment.Center) {
                            // The general branch always shows "#"; any other topic shows its
                            // emoji, or "#" when the emoji is blank.
                            Text(if (isGeneral) "#" else t.emoji.ifBlank { "#" }, fontSize = 20.sp)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Ветка «Общее» показана со значком; остальные — со своим названием.
                            Text(if (isGeneral) "💬 Общее" else t.title, color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // With a last message of non-blank text this reads "sender: text",
                            // e.g. "Anna: hi"; a missing message or blank text gives "нет
                            // сообщений". The time on the right depends only on lastMessage being
                            // non-null, so a blank-text message still shows a time.
                            val sub = t.lastMessage?.takeIf { it.text.isNotBlank() }?.let { "${vm.memberName(chat.id, it.senderId)}: ${it.text}" } ?: "нет сообщений"
                            Text(sub, color = C.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // «Общее» настраивать нельзя.
                        if (t.id > 0) Text("⋮", color = C.muted, fontSize = 18.sp, modifier = Modifier.clip(CircleShape).clickable { editing = t }.padding(8.dp))
                        Column(horizontalAlignment = Alignment.End) {
                            if (t.closed) Text("🔒", fontSize = 14.sp)
                            // The time appears only when the topic has a last message.
                            t.lastMessage?.let { Text(Fmt.time(it.createdAt), color = C.muted, fontSize = 12.sp) }
                        }
                    }
                    RowDivider(start = 70.dp)
                }
            }
        }
    }
    if (creating) {
        // In create mode no onToggleClosed or onDelete is passed, so the dialog hides both
        // buttons. onSave closes the dialog before createTopic is called.
        TopicDialog(null, { creating = false }, onSave = { t, e -> creating = false; vm.createTopic(chat.id, t, e) })
    }
    // The topic t is captured when ⋮ is tapped, so the closed flip uses that captured value. Each
    // callback clears editing first, which removes the dialog.
    editing?.let { t ->
        TopicDialog(
            topic = t,
            onDismiss = { editing = null },
            onToggleClosed = { editing = null; vm.editTopic(chat.id, t.id, closed = !t.closed) },
            onDelete = if (chat.can("delete")) { { editing = null; vm.deleteTopic(chat.id, t.id) } } else null,
            onSave = { title, emoji -> editing = null; vm.editTopic(chat.id, t.id, title = title, emoji = emoji) },
        )
    }
}

// Диалог темы: создание (topic=null) или редактирование (название, эмодзи, закрыть/открыть, удалить).
@Composable
private fun TopicDialog(topic: Topic?, onDismiss: () -> Unit, onToggleClosed: (() -> Unit)? = null, onDelete: (() -> Unit)? = null, onSave: (String, String) -> Unit) {
    // Both fields start from the topic being edited, or empty when creating, and are remembered
    // for the life of this dialog composition.
    var title by remember { mutableStateOf(topic?.title ?: "") }
    // A stored "#" counts as no icon, so it maps to "" and the ✕ choice starts selected rather
    // than any emoji.
    var emoji by remember { mutableStateOf(topic?.emoji?.takeIf { it != "#" } ?: "") }
    var askDelete by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text(if (topic == null) "Новая тема" else "Тема", color = C.text) },
        text = {
            Column {
                // The label reads "Название" when editing and "Название темы" when creating.
                // onDone does nothing, so the keyboard action does not save.
                Field(title, { title = it }, topic?.let { "Название" } ?: "Название темы", onDone = {})
                // This note appears only for the general branch (id 0).
                if (topic?.id == 0) Text("💬 Родные сообщения чата — можно обсудить здесь, название менять нельзя.", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(8.dp))
                Text("Иконка", color = C.muted, fontSize = 12.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip counts as selected when its string equals the emoji state; tapping a
                    // chip replaces that state.
                    TopicEmojis.forEach { em ->
                        val active = emoji == em
                        Box(Modifier.size(34.dp).clip(CircleShape).background(if (active) C.accentSoft else C.screen).clickable { emoji = em }, contentAlignment = Alignment.Center) { Text(em, fontSize = 18.sp) }
                    }
                    // Пустая строка — тема без иконки.
                    Box(Modifier.size(34.dp).clip(CircleShape).background(if (emoji.isEmpty()) C.accentSoft else C.screen).clickable { emoji = "" }, contentAlignment = Alignment.Center) { Text("✕", color = C.muted, fontSize = 13.sp) }
                }
                Row {
                    // Delete only raises the confirmation dialog below; onDelete runs after the
                    // user confirms there.
                    if (onDelete != null) TextButton(onClick = { askDelete = true }) { Text("Удалить", color = Color(0xFFE5484D)) }
                    // The label is chosen from the topic's closed flag. The callback sent from
                    // TopicsScreen flips that flag.
                    if (onToggleClosed != null) TextButton(onClick = onToggleClosed) { Text(if (topic?.closed == true) "Открыть" else "Закрыть", color = C.muted) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title, emoji) }, enabled = title.isNotBlank()) {
                // Save is enabled only for a non-blank title; an empty emoji is allowed and is
                // sent as "".
                Text(if (topic == null) "Создать" else "Сохранить", color = C.accentText, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = C.muted) }
        },
    )
    // Checking onDelete again keeps the confirmation from calling a missing callback. Confirming
    // clears askDelete before calling onDelete; TopicsScreen's onDelete then clears editing, which
    // removes both dialogs.
    if (askDelete && onDelete != null) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            containerColor = C.card,
            title = { Text("Удалить тему?", color = C.text) },
            text = { Text("Тема исчезнет вместе со своими сообщениями.", color = C.text) },
            confirmButton = { TextButton(onClick = { askDelete = false; onDelete() }) { Text("Удалить", color = Color(0xFFE5484D), fontWeight = FontWeight.SemiBold) } },
            dismissButton = { TextButton(onClick = { askDelete = false }) { Text("Отмена", color = C.muted) } },
        )
    }
}

// Полоса текущей темы: название, отметка «закрыта»; нажатие возвращает к списку тем.
@Composable
fun TopicBar(vm: AppViewModel, chatId: Int) {
    // t may be null, for example when the topics have not loaded yet; the fallbacks below cover
    // that case.
    val t = vm.currentTopic(chatId)
    val sel = vm.topicSel(chatId)
    Row(
        Modifier.fillMaxWidth().background(C.bar).clickable { vm.backToTopics(chatId) }.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹ Все темы", color = C.accentText, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        // A blank emoji or "#" becomes null here and is shown as "#".
        val emoji = t?.emoji?.takeIf { it.isNotBlank() && it != "#" }
        // With no topic, selection 0 shows "# Общее" and any other selection, e.g. 5, shows "#
        // Тема".
        val title = t?.title ?: if (sel == 0) "Общее" else "Тема"
        Text("${emoji ?: "#"} $title", color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (t?.closed == true) Text("🔒 закрыта", color = C.muted, fontSize = 12.sp)
    }
    // The divider is emitted next to the Row, not inside it, so it takes its place in the caller's
    // layout.
    HorizontalDivider(color = C.hair)
}

// Заявки на вступление в чат: каждую можно принять или отклонить.
@Composable
fun JoinRequestsPage(vm: AppViewModel, chatId: Int, onBack: () -> Unit) {
    // The system back gesture calls the same onBack as the TopBar arrow.
    BackHandler(onBack = onBack)
    LaunchedEffect(chatId) { vm.loadJoinRequests(chatId) }
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar("Заявки на вступление", onBack, color = C.screen)
        // The view model holds a single joinRequests list tagged by joinRequestsOf. If it belongs
        // to another chat, it is treated as not loaded, so the previous chat's requests are never
        // shown here.
        val list = if (vm.joinRequestsOf == chatId) vm.joinRequests else null
        // The Column scrolls with verticalScroll instead of being a LazyColumn, so every request
        // row is composed at once.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            when {
                list == null -> CircularProgressIndicator(Modifier.padding(24.dp), color = C.accent)
                list.isEmpty() -> CenterNote("Новых заявок нет. Когда кто-то откроет ссылку-приглашение, заявка появится здесь.")
                else -> CardBox {
                    // The divider is drawn only between rows, never above the first one.
                    list.forEachIndexed { i, g ->
                        if (i > 0) RowDivider(start = 70.dp)
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(g.user, 44.dp, false)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(vm.displayName(g.user), color = C.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(Fmt.time(g.createdAt), color = C.muted, fontSize = 12.sp)
                            }
                            // Accept and decline call decideJoin with the requester's user id and
                            // true or false. This page does not remove the row itself.
                            Text("Принять", color = C.accentText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.decideJoin(chatId, g.user.id, true) }.padding(8.dp))
                            Text("Отклонить", color = C.muted, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.decideJoin(chatId, g.user.id, false) }.padding(8.dp))
                        }
                    }
                }
            }
        }
    }
}
