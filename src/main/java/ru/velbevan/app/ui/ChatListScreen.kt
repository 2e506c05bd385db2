package ru.velbevan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.InviteInfo
import ru.velbevan.app.R
import ru.velbevan.app.User
import ru.velbevan.app.has
import ru.velbevan.app.loadChatsFolders
import ru.velbevan.app.loadChatsStories
import ru.velbevan.app.previewText
import kotlin.math.roundToInt

@Composable
fun ChatListScreen(vm: AppViewModel) {
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    var picker by remember { mutableStateOf(false) }
    var archiveOpen by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching { vm.loadChatsFolders() }
        runCatching { vm.loadChatsStories() }
    }
    // Поиск с задержкой: люди, публичные каналы и группы, сообщения.
    LaunchedEffect(query.value) {
        delay(300)
        vm.search(query.value.trim())
    }
    // Нажатый в сообщении #хэштег — поиск по нему.
    LaunchedEffect(vm.searchTag) { vm.searchTag?.let { searching.value = true; query.value = it; vm.searchTag = null } }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        if (searching.value) {
            SearchBar(query) { closeSearch(vm, searching, query) }
        } else {
            TopBar(if (archiveOpen) "Архив" else "Чаты", right = {
                RoundIcon(R.drawable.ic_search, C.text) { searching.value = true }
                RoundIcon(R.drawable.ic_add, C.text) { picker = true }
            })
            if (!archiveOpen) FolderTabs(vm)
        }
        if (archiveOpen && !searching.value) {
            androidx.activity.compose.BackHandler { archiveOpen = false }
        }
        val all = vm.sortedChats()
        val folder = vm.folderTab?.let { id -> vm.folders.firstOrNull { it.id == id } }
        val archived = all.filter { it.archived }
        val items = when {
            archiveOpen -> archived
            folder != null -> all.filter { folder.has(it, vm.activeChatId) }
            else -> all.filter { !it.archived }
        }
        val q = query.value.trim()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = navSpace + 8.dp)) {
            if (searching.value && q.isNotEmpty()) {
                val local = all.filter { vm.chatTitle(it).contains(q, ignoreCase = true) }
                if (local.isNotEmpty()) {
                    item { SearchSection("Чаты") }
                    items(local.size) { i -> ChatRowContent(local, vm).invoke(this, i) }
                }
                val people = vm.searchUsers.filter { u -> local.none { it.peer?.id == u.id } }
                if (people.isNotEmpty()) {
                    item { SearchSection("Люди") }
                    items(people.size) { i -> UserRowItem(people, searching, query, vm).invoke(this, i) }
                }
                val publics = vm.searchInvites
                if (publics.isNotEmpty()) {
                    item { SearchSection("Каналы и группы") }
                    items(publics.size) { i -> InviteRowContent(publics, searching, query, vm).invoke(this, i) }
                }
                val hits = vm.searchHits
                if (hits.isNotEmpty()) {
                    item { SearchSection("Сообщения") }
                    items(hits) { hit ->
                        val ch = hit.chat ?: vm.chats[hit.message.chatId]
                        val onClick = remember(hit) { OpenSearchHitAction(ch, vm, hit, searching, query) }
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(ch?.let { vm.chatFace(it) }, 44.dp, false)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(ch?.let { vm.chatTitle(it) } ?: "Чат", color = C.text, fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(hit.message.previewText(), color = C.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Text(Fmt.listTime(hit.message.createdAt), color = C.time, fontSize = 12.sp)
                        }
                    }
                }
                if (local.isEmpty() && people.isEmpty() && publics.isEmpty() && hits.isEmpty()) {
                    item { CenterNote("Ничего не найдено") }
                }
            } else if (!searching.value) {
                if (!archiveOpen) {
                    item { StoriesRow(vm) }
                    if (folder == null && archived.isNotEmpty()) {
                        item { Box(Modifier.clickable { archiveOpen = true }) { ArchiveRowItem(archived, vm).invoke(this@item) } }
                    }
                }
                if (items.isEmpty()) item { ChatListEmptyNote(vm).invoke(this) }
                items(items.size, key = { items[it].id }) { i -> ChatRowContent(items, vm).invoke(this, i) }
            }
        }
    }
    if (picker) PeoplePicker(vm) { picker = false }
}

/** Закрыть поиск: очистить запрос и результаты. */
fun closeSearch(vm: AppViewModel, searching: MutableState<Boolean>, query: MutableState<String>) {
    searching.value = false
    query.value = ""
    vm.search("")
}

/** Нажатие на найденный канал/группу: участнику — открыть чат, иначе — карточка вступления. */
fun InviteAction(vm: AppViewModel, inv: InviteInfo, searching: MutableState<Boolean>, query: MutableState<String>): () -> Unit =
    if (inv.isMember) ({ closeSearch(vm, searching, query); vm.openChat(inv.chatId) })
    else JoinInviteAction(vm, inv, searching, query)

@Composable
private fun SearchBar(query: MutableState<String>, onClose: () -> Unit) {
    androidx.activity.compose.BackHandler(onBack = onClose)
    Row(Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RoundIcon(R.drawable.ic_arrow_back, C.text) { onClose() }
        Box(
            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(C.inputBg).padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            if (query.value.isEmpty()) Text("Поиск", color = C.placeholder, fontSize = 16.sp)
            BasicTextField(
                query.value, { query.value = it }, singleLine = true,
                textStyle = TextStyle(color = C.text, fontSize = 16.sp), cursorBrush = SolidColor(C.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (query.value.isNotEmpty()) RoundIcon(R.drawable.ic_close, C.muted) { query.value = "" }
    }
}

@Composable
private fun SearchSection(title: String) {
    Text(title, color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().background(C.panel2).padding(horizontal = 14.dp, vertical = 6.dp))
}

/** Вкладки папок: «Все» и папки пользователя. */
@Composable
private fun FolderTabs(vm: AppViewModel) {
    val folders = vm.folders
    if (folders.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FolderTab("Все", vm.folderTab == null, 0) { vm.folderTab = null }
        for (f in folders) {
            val unread = vm.chats.values.count { f.has(it) && it.unreadCount > 0 }
            FolderTab(listOf(f.emoji, f.title).filter { it.isNotEmpty() }.joinToString(" "), vm.folderTab == f.id, unread) { vm.folderTab = f.id }
        }
    }
}

@Composable
private fun FolderTab(title: String, selected: Boolean, unread: Int, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) C.segmentSel else C.segment)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = if (selected) C.accentText else C.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (unread > 0) {
            Spacer(Modifier.width(6.dp))
            Text(unread.toString(), color = C.muted, fontSize = 12.sp)
        }
    }
}

/** Строка «Архив» над списком: счётчик и превью названий. */
@Composable
fun ArchiveRow(archived: List<Chat>, vm: AppViewModel) {
    val unread = archived.sumOf { it.unreadCount }
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(54.dp).clip(CircleShape).background(C.muted.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
            Ico(R.drawable.ic_folder, Color.White, 26.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Архив", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(archived.joinToString(", ") { vm.chatTitle(it) }, color = C.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (unread > 0) Box(Modifier.padding(start = 8.dp)) { UnreadBadge(unread) }
    }
}

/** Действия свайпа строки чата; первое — выбранное в настройках (ChatLook.swipe). */
private fun swipeOptions(chat: Chat): List<SwipeOption> {
    val pin = SwipeOption("pin", if (chat.pinned) "Открепить" else "Закрепить", R.drawable.ic_bookmark, Color(0xFF34C759))
    val mute = SwipeOption("mute", if (chat.muted) "Звук" else "Без звука", if (chat.muted) R.drawable.ic_bell else R.drawable.ic_bell_off, Color(0xFFFF9500))
    val read = SwipeOption("read", if (chat.unreadCount > 0 || chat.markedUnread) "Прочитано" else "Непрочит.", R.drawable.ic_check, Color(0xFF2A6FE0))
    val archive = SwipeOption("archive", if (chat.archived) "Вернуть" else "В архив", R.drawable.ic_folder, Color(0xFF8E8E93))
    val all = listOf(pin, mute, read, archive)
    return listOf(all.firstOrNull { it.key == ChatLook.swipe } ?: pin, archive).distinctBy { it.key }
}

private fun applySwipe(vm: AppViewModel, chat: Chat, key: String) {
    when (key) {
        "pin" -> vm.setChatFlags(chat.id, pinned = !chat.pinned)
        "mute" -> vm.setChatFlags(chat.id, muted = !chat.muted)
        "archive" -> vm.setChatFlags(chat.id, archived = !chat.archived)
        "read" -> vm.markUnread(chat.id, !(chat.unreadCount > 0 || chat.markedUnread))
    }
}

/** Строка чата со свайпом влево: под ней кнопки действий. */
@Composable
fun SwipeChatRow(chat: Chat, vm: AppViewModel) {
    val options = remember(chat) { swipeOptions(chat) }
    val density = LocalDensity.current
    val optW = with(density) { 76.dp.toPx() }
    val maxShift = optW * options.size
    val offset = remember(chat.id) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxWidth()) {
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End) {
            for (o in options) {
                Column(
                    Modifier.width(76.dp).fillMaxSize().background(o.color).clickable {
                        scope.launch { offset.animateTo(0f) }
                        applySwipe(vm, chat, o.key)
                    },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Ico(o.icon, Color.White, 22.dp)
                    Text(o.title, color = Color.White, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
        Box(
            Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }
                .background(C.bg)
                .pointerInput(chat.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch { offset.animateTo(if (offset.value < -maxShift / 2) -maxShift else 0f) }
                        },
                    ) { change, dx ->
                        change.consume()
                        scope.launch { offset.snapTo((offset.value + dx).coerceIn(-maxShift, 0f)) }
                    }
                }
                .clickable { if (offset.value != 0f) scope.launch { offset.animateTo(0f) } else vm.openChat(chat.id) },
        ) { ChatRow(chat, vm) }
    }
}

/** Содержимое строки чата: аватар, название, превью последнего сообщения, время, счётчик. */
@Composable
private fun ChatRow(chat: Chat, vm: AppViewModel) {
    val typing = vm.typing[chat.id] == true
    val last = chat.lastMessage
    val myId = vm.me?.id
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(vm.chatFace(chat), 54.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (if (chat.isChannel) "📢 " else if (chat.isGroup) "👥 " else "") + vm.chatTitle(chat),
                    color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
                if (chat.muted) { Spacer(Modifier.width(4.dp)); Ico(R.drawable.ic_volume_off, C.muted, 14.dp) }
                Spacer(Modifier.weight(1f))
                if (last != null && last.senderId == myId) {
                    Text(if (chat.peerLastRead >= last.id) "✓✓" else "✓", color = C.accentText, fontSize = 12.sp)
                    Spacer(Modifier.width(4.dp))
                }
                Text(Fmt.listTime(last?.createdAt ?: chat.updatedAt), color = C.time, fontSize = 12.sp)
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val draft = chat.draft?.text?.takeIf { it.isNotBlank() && vm.activeChatId != chat.id }
                val preview = when {
                    typing -> "печатает…"
                    draft != null -> "Черновик: $draft"
                    last == null -> ""
                    last.senderId == myId && !chat.isChannel -> "Вы: " + last.previewText()
                    chat.isGroup && !chat.isChannel -> vm.memberName(chat.id, last.senderId) + ": " + last.previewText()
                    else -> last.previewText()
                }
                Text(
                    preview, color = if (typing) C.accentText else if (draft != null) C.danger else C.muted,
                    fontSize = 14.sp, maxLines = if (ChatLook.threeLines) 2 else 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (chat.unreadMentions > 0) {
                    Box(Modifier.padding(start = 6.dp).size(22.dp).clip(CircleShape).background(C.badge), contentAlignment = Alignment.Center) {
                        Text("@", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                if (chat.unreadCount > 0 || chat.markedUnread) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.clip(RoundedCornerShape(11.dp)).background(if (chat.muted) C.badgeMuted else C.badge)) {
                        if (chat.unreadCount > 0) UnreadBadge(chat.unreadCount) else Box(Modifier.size(12.dp))
                    }
                } else if (chat.pinned) {
                    Spacer(Modifier.width(6.dp))
                    Ico(R.drawable.ic_bookmark, C.muted, 16.dp)
                }
            }
            if (AppSettings.folderTags) {
                val tags = vm.folders.filter { it.has(chat) }.map { it.title }
                if (tags.isNotEmpty()) Text(tags.joinToString(" · "), color = C.accentText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

fun peoplePickerChosen(chosen: MutableState<Map<Int, User>>): Map<Int, User> = chosen.value

fun setPeoplePickerChosen(chosen: MutableState<Map<Int, User>>, v: Map<Int, User>) { chosen.value = v }

/** Новый чат или группа: поиск людей по @username, выбор, название группы. */
@Composable
private fun PeoplePicker(vm: AppViewModel, onDismiss: () -> Unit) {
    var q by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf<Map<Int, User>>(emptyMap()) }
    var channel by remember { mutableStateOf(false) }
    LaunchedEffect(q) { delay(300); vm.search(q.trim().removePrefix("@")) }
    if (channel) { NewChannelDialog(vm) { vm.search(""); onDismiss() }; return }
    val found = (peoplePickerChosen(chosen).values + vm.searchUsers).distinctBy { it.id }.filter { it.id != vm.me?.id }
    AlertDialog(
        onDismissRequest = { vm.search(""); onDismiss() },
        containerColor = C.card,
        title = { Text(if (peoplePickerChosen(chosen).size > 1) "Новая группа" else "Новый чат", color = C.text) },
        text = {
            Column {
                Field(q, { q = it }, "@username")
                if (peoplePickerChosen(chosen).isEmpty()) Text("📢 Новый канал", Modifier.fillMaxWidth().clickable { channel = true }
                    .padding(vertical = 10.dp), color = C.accent, fontSize = 15.sp)
                if (peoplePickerChosen(chosen).size > 1) {
                    Spacer(Modifier.height(8.dp))
                    Field(title, { title = it }, "Название группы")
                }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (found.isEmpty()) item { PeoplePickerNote(q.trim()).invoke(this) }
                    items(found, key = { it.id }) { u ->
                        val on = u.id in peoplePickerChosen(chosen)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { UserRow(u, PeoplePickerToggle(on, u, chosen)) }
                            Box(
                                Modifier.size(22.dp).clip(CircleShape).background(if (on) C.accent else Color.Transparent)
                                    .border(1.5.dp, if (on) C.accent else C.muted, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { if (on) Text("✓", color = Color.White, fontSize = 13.sp) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            val sel = peoplePickerChosen(chosen).values.toList()
            TextButton(enabled = sel.isNotEmpty() && (sel.size == 1 || title.isNotBlank()), onClick = {
                if (sel.size == 1) vm.openChatWith(sel[0].id) else vm.createGroup(title.trim(), sel.map { it.id })
                vm.search("")
                onDismiss()
            }) { Text(if (sel.size > 1) "Создать" else "Написать", color = C.accent) }
        },
        dismissButton = { TextButton(onClick = { vm.search(""); onDismiss() }) { Text("Отмена", color = C.muted) } },
    )
}

/** Новый канал: название, описание и публичная @ссылка. */
@Composable
private fun NewChannelDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text("Новый канал", color = C.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(title, { title = it }, "Название канала")
                Field(about, { about = it }, "Описание")
                Field(link, { link = it.trim().removePrefix("@") }, "@ссылка (необязательно)")
            }
        },
        confirmButton = {
            TextButton(enabled = title.isNotBlank(), onClick = {
                vm.createChannel(title.trim(), about.trim(), link.ifBlank { null })
                onDismiss()
            }) { Text("Создать", color = C.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = C.muted) } },
    )
}
