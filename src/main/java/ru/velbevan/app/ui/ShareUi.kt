package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.Attachment
import ru.velbevan.app.UiMsg
import ru.velbevan.app.User

// ───────── Системное «Поделиться» — отдельный экран с выбором чата
// Показывается поверх основного интерфейса (Dialog на весь экран).
@Composable
fun ShareSheet(vm: AppViewModel) {
    val share = vm.pendingShare ?: return
    // Turning off the platform default width lets the dialog fill the whole screen instead of a
    // centred card.
    val soft = DialogProperties(usePlatformDefaultWidth = false)
    // This state is only remembered while a share is pending, because of the early return above,
    // so each new share starts with an empty search.
    var q by remember { mutableStateOf("") }
    Dialog(onDismissRequest = { vm.pendingShare = null }, properties = soft) {
        // Back, outside taps and the top bar all end the share the same way: clearing pendingShare
        // removes the dialog.
        androidx.activity.compose.BackHandler { vm.pendingShare = null }
        Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding().navigationBarsPadding()) {
            TopBar("Отправить в…", { vm.pendingShare = null }, C.bg)
            Text(
                if (share.uris.isNotEmpty()) "Файлов: ${share.uris.size}" + (if (share.text.isNotBlank()) " и подпись" else "")
                else share.text.take(120),
                Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp), color = C.muted, fontSize = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp))
                    .background(C.field).padding(horizontal = 14.dp, vertical = 11.dp)
            ) {
                // The hint sits under the field in the same Box and shows only while the query is
                // empty.
                if (q.isEmpty()) Text("Поиск чата", color = C.muted, fontSize = 16.sp)
                androidx.compose.foundation.text.BasicTextField(
                    value = q, onValueChange = { q = it }, singleLine = true,
                    textStyle = androidx.compose.ui.text.TextStyle(color = C.text, fontSize = 16.sp),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(C.accent), modifier = Modifier.fillMaxWidth()
                )
            }
            // Banned chats, channels where the user is not admin and chats with a blocked peer are
            // hidden. A null peer passes. A blank query shows everything; otherwise the trimmed
            // query is matched case-insensitively against the chat title.
            val chats = vm.sortedChats().filter {
                !it.banned && (!it.isChannel || it.isAdmin) && it.peer?.blocked != true &&
                    (q.isBlank() || vm.chatTitle(it).contains(q.trim(), ignoreCase = true))
            }
            LazyColumn(Modifier.fillMaxSize().padding(top = 6.dp)) {
                // Rows are keyed by chat id, so they stay stable while filtering. Lazy lists need
                // these keys to be unique.
                items(chats, key = { it.id }) { c -> ShareChatItem(c, vm) }
            }
        }
    }
}

// ───────── Контакты (отправка / просмотр) ─────────
// Шторка выбора контакта для отправки — свой список из чатов с людьми + я (ты).
@Composable
fun ContactPickerSheet(vm: AppViewModel) {
    if (!vm.contactPicker) return
    val me = vm.me ?: return
    // Only one-to-one chats with non-bot peers that have a username are offered. distinctBy drops
    // a person reached through several chats.
    val people = vm.sortedChats().mapNotNull { c -> c.peer?.takeIf { !c.isGroup && !it.isBot && it.username != null } }.distinctBy { it.id }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = { vm.contactPicker = false }, sheetState = sheet, shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp), containerColor = menuBg) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp)) {
            Text("Отправить контакт", Modifier.padding(start = 20.dp, bottom = 8.dp),
                color = C.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The current user is always first in the list.
            val list = listOf(me) + people
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                items(list, key = { it.id }) { u ->
                    val isMe = u.id == me.id
                    Row(Modifier.fillMaxWidth().clickable { vm.sendContact(u); vm.contactPicker = false }
                        .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u, 46.dp, false)
                        Spacer(Modifier.width(12.dp))
                        Text(if (isMe) "${u.name} (вы)" else u.name, color = C.text, fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// Карточка контакта в пузыре сообщения: профиль + «Написать».
@Composable
fun ContactView(att: Attachment, m: UiMsg, out: Boolean) {
    val vm: AppViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    val tc = if (out) C.outText else C.inText
    val mc = if (out) C.outMeta else C.inMeta
    val ac = if (out) C.outAccent else C.accentText
    // A contact attachment without a user id renders nothing.
    val id = att.userId ?: return
    Column(Modifier.widthIn(min = 220.dp, max = 280.dp).padding(top = 2.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar's User is built only from the attachment's own fields. The remaining
            // constructor arguments are fixed defaults.
            Avatar(User(id, att.name, att.username, false, null, null, null, false, att.avatar), 46.dp, false)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(att.name, color = tc, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                att.username?.let { Text("@$it" + (if (att.bot) " · бот" else ""), color = mc, fontSize = 13.sp) }
                att.phone?.let { Text(it, color = mc, fontSize = 13.sp) }
            }
        }
        // There is no «Написать» button on your own contact card. If me is null, the button shows.
        val isMe = vm.me?.id == id
        if (!isMe) {
            Box(Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(ac.copy(alpha = 0.14f)).clickable { vm.openChatWith(id) }.padding(vertical = 9.dp),
                contentAlignment = Alignment.Center) {
                Text("Написать", color = ac, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
