/*
 * Long-press send menu and scheduled-message UI for one chat. SendOptionsDialog first lists the
 * send modes. Choosing to send later turns the same dialog into a date field prefilled one hour
 * ahead, and only in that state does the confirm button appear. Confirm parses the text with
 * LATER_FMT in the device time zone and rejects unparsable or past input with a toast. Every
 * successful path calls onSent, then onDismiss. ScheduledBar opens the list through
 * vm.openScheduled, and ScheduledDialog lives while vm.scheduledList is non-null.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day-first, 24-hour pattern without seconds. It is used both to prefill the field and to parse it
 * back, so both sides stay in the same format.
 */
private val LATER_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** Меню долгого нажатия на «Отправить»: без звука, позже (дата и время), когда собеседник будет в сети. */
@Composable
fun SendOptionsDialog(vm: AppViewModel, chat: Chat?, chatId: Int, text: String, onDismiss: () -> Unit, onSent: () -> Unit) {
    // Null shows the option list. A non-null value is the date text being edited, and it switches
    // the dialog to the scheduling field.
    var later by remember { mutableStateOf<String?>(null) }
    // Shared finish for every send path: notify the caller first, then close the dialog.
    val done = { onSent(); onDismiss() }
    // On confirm, the parsed time reaches vm.sendLater as an Instant string, which is ISO-8601 in
    // UTC regardless of the device zone.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            later?.let { at ->
                TextButton(onClick = {
                    val t = runCatching { LocalDateTime.parse(at.trim(), LATER_FMT).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
                    if (t == null || t.isBefore(java.time.Instant.now())) vm.toast("Укажите будущие дату и время: ДД.ММ.ГГГГ ЧЧ:ММ")
                    else { vm.sendLater(chatId, text, t.toString()); done() }
                }) { Text("Запланировать", color = C.accentText) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = {
            val at = later
            if (at != null) Field(at, { later = it }, "ДД.ММ.ГГГГ ЧЧ:ММ", modifier = Modifier.testTag("send_later_at"))
            else Column {
                SendOption("Отправить без звука") { vm.sendSilent(chatId, text); done() }
                // Prefill is now plus one hour with seconds zeroed, so an untouched value passes
                // the future check if confirmed within that hour.
                SendOption("Отправить позже") { later = LocalDateTime.now().plusHours(1).withSecond(0).format(LATER_FMT) }
                // Send-when-online is offered only for a known one-to-one chat. A null chat or a
                // group hides it.
                if (chat != null && !chat.isGroup) SendOption("Отправить, когда будет в сети") { vm.sendWhenOnline(chatId, text); done() }
                Text("С эффектом", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                Row {
                    // Each effect key is passed to vm.sendWithEffect and also forms the glyph's
                    // test tag.
                    EffectGlyphs.forEach { (key, glyph) ->
                        Text(glyph, fontSize = 26.sp, modifier = Modifier.clickable { vm.sendWithEffect(chatId, text, key); done() }.padding(6.dp).testTag("effect_$key"))
                    }
                }
            }
        },
    )
}

/**
 * A full-width tappable text row used for each send option.
 */
@Composable
private fun SendOption(label: String, onClick: () -> Unit) =
    Text(label, color = C.text, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))

/** Полоска над списком, когда в чате есть отложенные сообщения. */
@Composable
fun ScheduledBar(vm: AppViewModel, chatId: Int, count: Int) {
    // count is shown exactly as the caller gives it. Tapping the bar asks vm.openScheduled for
    // this chat's list.
    Text("🕓 Отложенные сообщения: $count", color = C.accentText, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().background(C.bar).clickable { vm.openScheduled(chatId) }.padding(horizontal = 14.dp, vertical = 8.dp))
}

/** Список отложенных: отправить сейчас или удалить. */
@Composable
fun ScheduledDialog(vm: AppViewModel) {
    // Returns early when no list is loaded, so the dialog exists only while vm.scheduledList is
    // set. Closing sets it back to null.
    val list = vm.scheduledList ?: return
    AlertDialog(
        onDismissRequest = { vm.scheduledList = null },
        confirmButton = { TextButton(onClick = { vm.scheduledList = null }) { Text("Закрыть") } },
        title = { Text("Отложенные", color = C.text) },
        text = {
            if (list.isEmpty()) Text("Нет отложенных сообщений", color = C.muted, fontSize = 14.sp)
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(list.size) { i ->
                    val s = list[i]
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        // Attachment-only entries have empty text, so the attachment label is
                        // shown instead, or nothing when there is no attachment.
                        Text(s.text.ifEmpty { s.attachment?.label.orEmpty() }, color = C.text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // When-online entries show that phrase instead of a send time. The silent
                        // marker is appended in either case.
                        Text((if (s.whenOnline) "когда будет в сети" else Fmt.whenLabel(s.sendAt)) + if (s.silent) " · без звука" else "", color = C.muted, fontSize = 12.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { vm.sendScheduledNow(s) }) { Text("Отправить сейчас", color = C.accentText) }
                            TextButton(onClick = { vm.deleteScheduled(s) }) { Text("Удалить", color = C.danger) }
                        }
                    }
                }
            }
        },
    )
}
