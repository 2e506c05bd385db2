package ru.velbevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.UiMsg

/** Под текстом пузыря: переключатель перевода и расшифровка голосового. */
@Composable
fun BubbleExtras(vm: AppViewModel, m: UiMsg, meta: Color, fg: Color, translated: Boolean, original: Boolean, onToggle: () -> Unit) {
    if (translated) Text(if (original) "🌐 оригинал" else "🌐 перевод", color = meta, fontSize = 12.sp,
        modifier = Modifier.clickable(onClick = onToggle).padding(vertical = 2.dp))
    m.id?.let { vm.transcripts[it] }?.let { Text(it, color = fg, fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp)) }
}

/** Пункты меню пузыря: перевод, расшифровка, время прочтения. */
@Composable
fun ColumnScope.BubbleMenuExtras(vm: AppViewModel, m: UiMsg, isMine: Boolean, open: Boolean, close: () -> Unit) {
    val id = m.id ?: return
    val chat = vm.chats[m.chatId]
    if (!isMine && m.text.isNotEmpty() && vm.features.translate && id !in vm.translations)
        SvoiMenuItem(R.drawable.ic_language, "Перевести") { close(); vm.translateOne(m.chatId, id) }
    val a = m.attachment
    if (a != null && (a.isVoice || a.isRound) && vm.features.transcribe && id !in vm.transcripts)
        SvoiMenuItem(R.drawable.ic_file, "Расшифровать") { close(); vm.transcribe(m.chatId, id) }
    if (isMine && chat != null && !chat.isGroup && !chat.isSaved) {
        LaunchedEffect(open, id) { if (open && id !in vm.readTimes) vm.loadReadTime(m.chatId, id) }
        vm.readTimes[id]?.let { t -> SvoiMenuItem(R.drawable.ic_check, "Прочитано в " + Fmt.time(t)) { close() } }
    }
}

/** Цитата: пользователь выделяет часть текста; без выделения цитируется весь. */
@Composable
fun QuoteDialog(text: String, onDismiss: () -> Unit, onQuote: (String) -> Unit) {
    var v by remember { mutableStateOf(TextFieldValue(text)) }
    AlertDialog(
        onDismissRequest = onDismiss, containerColor = C.card,
        title = { Text("Выделите цитату") },
        text = { OutlinedTextField(v, { v = it }, readOnly = true, modifier = Modifier.testTag("quote_text")) },
        confirmButton = { TextButton(onClick = { onQuote(if (v.selection.collapsed) text else text.substring(v.selection.min, v.selection.max)) }) { Text("Цитировать") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = C.muted) } },
    )
}

/** Список закреплённых; нажатие — переход к сообщению. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PinsSheet(vm: AppViewModel, chatId: Int) {
    val list = vm.pinsList ?: return
    androidx.compose.material3.ModalBottomSheet(onDismissRequest = { vm.pinsList = null }, containerColor = menuBg) {
        Text("Закреплённые сообщения", color = C.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        LazyColumn(Modifier.heightIn(max = 480.dp)) {
            items(list.size) { i ->
                val p = list[i]
                Column(Modifier.fillMaxWidth().clickable { vm.pinsList = null; vm.openAt(chatId, p.id) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(vm.memberName(chatId, p.senderId) + " · " + Fmt.listTime(p.createdAt), color = C.muted, fontSize = 12.sp)
                    Text(ru.velbevan.app.plainText(p.text).ifEmpty { p.attachment?.label.orEmpty() }, color = C.text, fontSize = 14.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

private val autoDeleteOptions = listOf(0 to "Выключено", 86400 to "1 день", 604800 to "1 неделя", 2592000 to "1 месяц")

/** Таймер автоудаления сообщений чата. */
@Composable
fun AutoDeleteDialog(vm: AppViewModel, chatId: Int) {
    val cur = vm.chats[chatId]?.autoDelete ?: 0
    AlertDialog(
        onDismissRequest = { vm.autoDeleteAsk = false }, containerColor = C.card,
        confirmButton = { TextButton(onClick = { vm.autoDeleteAsk = false }) { Text("Закрыть") } },
        title = { Text("Автоудаление") },
        text = {
            Column {
                autoDeleteOptions.forEach { (s, label) ->
                    Text((if (s == cur) "✓  " else "     ") + label, color = if (s == cur) C.accentText else C.text, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth().clickable { vm.setAutoDelete(chatId, s) }.padding(vertical = 9.dp))
                }
            }
        },
    )
}

/** Экспорт чата в файл, выбранный пользователем. */
@Composable
fun rememberExportChat(vm: AppViewModel, chatId: Int): () -> Unit {
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) vm.exportChat(chatId, uri, "txt")
    }
    return { pick.launch("chat-$chatId.txt") }
}

fun autoDeleteLabel(seconds: Int): String = autoDeleteOptions.firstOrNull { it.first == seconds }?.second ?: "${seconds / 3600} ч"
