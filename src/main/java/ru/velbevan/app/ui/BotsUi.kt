/*
 * Compose screens and dialogs for bots: inline keyboards under messages and a menu button by the
 * input field both send taps to an external link, a mini-app through AppViewModel.openWebApp, or a
 * callback through pressButton. BotsPage lists vm.myBots, and each row has a popup menu for a new
 * token, opening the bot's chat, or deletion behind a confirmation dialog. CreateBotDialog checks
 * the name and username before it calls createBot. BotDialogs shows dialogs driven by view-model
 * fields (botToken, botAlert), and each one closes by setting its field back to null. Local flags
 * such as creating, confirmDelete and the per-row menu live in remembered composition state.
 */
package ru.velbevan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.InlineButton
import ru.velbevan.app.MyBot
import ru.velbevan.app.R
import ru.velbevan.app.ReplyMarkup
import ru.velbevan.app.UiMsg

/** Inline-клавиатура бота под сообщением. */
@Composable
fun BotKeyboard(m: UiMsg, rm: ReplyMarkup, outgoing: Boolean) {
    // Unlike BotMenuButton, which takes the view model as a parameter, this composable gets it
    // through viewModel() so taps reach the model from inside the message list.
    val model: AppViewModel = viewModel()
    val ctx = LocalContext.current
    val c = C
    // Outgoing bubbles use outAccent and incoming ones use accentText, so the button tint and
    // label colour match the bubble the keyboard sits under.
    val accent = if (outgoing) c.outAccent else c.accentText
    Column(
        Modifier.widthIn(200.dp).padding(top = 6.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each inline row becomes a Row, and every button in it has weight(1f), so a row's buttons
        // share the width equally; with three buttons, each gets a third.
        rm.inlineKeyboard.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEach { b: InlineButton ->
                    // Пока у сообщения нет id — кнопка неактивна
                    val ready = m.id != null
                    // The Box is only clickable when the message has an id, so a message that has
                    // no id yet cannot fire pressButton or openWebApp with a null message id.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(accent.copy(alpha = 0.14f))
                            .clickable(enabled = ready, onClick = {
                                val url = b.url
                                val webApp = b.webApp
                                when {
                                    // The when checks url first, so a button that has both url and
                                    // webApp opens only the link.
                                    url != null -> openLink(ctx, url)
                                    // The message sender is passed as the bot id, together with
                                    // the chat id, message id and button text; BotMenuButton makes
                                    // the same call with a null message id.
                                    webApp != null -> model.openWebApp(
                                        m.senderId, webApp.url, m.chatId, m.id, b.text,
                                    )
                                    else -> model.pressButton(m, b)
                                }
                            })
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The suffix follows the same url-then-webApp order as the click handler,
                        // so the mark matches the action a tap will take.
                        val tag = when {
                            b.url != null -> " ↗"
                            b.webApp != null -> " ▣"
                            else -> ""
                        }
                        // Labels stay on one line with an ellipsis, so long button text is cut off
                        // instead of making the row taller.
                        Text(
                            b.text + tag,
                            color = accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** Кнопка меню бота у поля ввода: открывает его мини-приложение, как кнопка под сообщением. */
@Composable
fun BotMenuButton(vm: AppViewModel, chat: Chat) {
    // Draws nothing unless the chat has a botMenu and its peer exists and is a bot.
    val menu = chat.botMenu ?: return
    val bot = chat.peer?.takeIf { it.isBot } ?: return
    Box(
        Modifier.padding(start = 6.dp, bottom = 8.dp).clip(RoundedCornerShape(18.dp)).background(C.accentSoft)
            .clickable { vm.openWebApp(bot.id, menu.url, chat.id, null, menu.text) }.padding(horizontal = 12.dp, vertical = 8.dp),
    ) { Text(menu.text, color = C.accentText, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
}

/**
 * Puts plain text on the system clipboard under the label "token"; if getSystemService returns
 * null, the safe call does nothing.
 */
private fun copy(ctx: Context, text: String) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    cm?.setPrimaryClip(ClipData.newPlainText("token", text))
}

// ── Мои боты: список + создание ──────────────────────────────────────────────

@Composable
fun BotsPage(vm: AppViewModel) {
    val c = C
    // creating and confirmDelete are remembered locally, so they reset when BotsPage leaves
    // composition.
    var creating by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<MyBot?>(null) }

    Column(Modifier.fillMaxSize().background(c.screen)) {
        // Back only sets vm.settingsPage to null; this page keeps no navigation state of its own.
        TopBar("Мои боты", onBack = { vm.settingsPage = null }, color = c.screen)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            CardBox {
                SettingsRow("Создать бота", R.drawable.ic_add, IconColors.Blue,
                    onClick = { creating = true })
            }
            CardNote("Бот — аккаунт, которым управляет ваша программа через Bot API (как в Telegram). " +
                "Адрес: https://chat-app.example/bot<токен>/<метод> — например getMe, getUpdates, sendMessage, setWebhook.")
            // The section title, the bot list and the hint under it appear only when the user has
            // at least one bot.
            if (vm.myBots.isNotEmpty()) {
                CardTitle("Ваши боты")
                CardBox {
                    vm.myBots.forEachIndexed { i, mb ->
                        if (i > 0) RowDivider()
                        // The remember is keyed by bot id because position in the loop alone would
                        // let an open menu pass to the next bot after a deletion shifts the rows
                        // up.
                        var menu by remember(mb.bot.id) { mutableStateOf(false) }
                        Box {
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = { menu = true })
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(mb.bot, 40.dp, false)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(mb.bot.name, color = c.text, fontSize = 16.sp)
                                    // A bot whose username is null is shown as a bare "@".
                                    Text("@" + (mb.bot.username ?: ""), color = c.muted, fontSize = 13.sp)
                                    mb.webhookUrl?.let {
                                        Text("вебхук: $it", color = c.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    mb.webhookError?.let {
                                        Text("ошибка вебхука: $it", color = c.danger, fontSize = 12.sp)
                                    }
                                }
                            }
                            // Each item closes the menu before it acts. Delete only sets
                            // confirmDelete, and the AlertDialog below does the actual
                            // vm.deleteBot call.
                            SvoiMenu(menu, { menu = false }) {
                                SvoiMenuItem(null, "Новый токен", onClick = { menu = false; vm.regenerateBotToken(mb) })
                                SvoiMenuItem(null, "Открыть чат с ботом", onClick = { menu = false; vm.openBotChat(mb) })
                                SvoiMenuItem(null, "Удалить бота", danger = true, onClick = { menu = false; confirmDelete = mb })
                            }
                        }
                    }
                }
                CardNote("Нажмите на бота: новый токен (старый перестанет работать), чат с ботом, удаление.")
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialogs are composed after the page Column so they sit on top of it; CreateBotDialog's
    // onDismiss resets creating.
    if (creating) CreateBotDialog(vm) { creating = false }
    confirmDelete?.let { mb ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteBot(mb); confirmDelete = null }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Отмена") }
            },
            title = { Text("Удалить @${mb.bot.username}?", color = c.text) },
            text = { Text("Это действие нельзя отменить.") },
            containerColor = menuBg,
        )
    }
}

@Composable
private fun CreateBotDialog(model: AppViewModel, onDismiss: () -> Unit) {
    val c = C
    // The fields are remembered inside the dialog, which leaves composition when creating becomes
    // false, so every new dialog starts with empty fields.
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    // The lowercased username must start with a letter, have 4–31 more letters, digits or
    // underscores (5–32 in total) and end in "bot". "Weather_Bot" becomes "weather_bot" and
    // passes; "abot" fails because it is only 4 characters. The same lowercased value is what
    // createBot receives, and onDismiss is handed to createBot so the dialog closes from there.
    val usernameOk = Regex("^[a-z][a-z0-9_]{4,31}\$").matches(username.lowercase()) && username.lowercase().endsWith("bot")

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { model.createBot(name.trim(), username.lowercase(), onDismiss) },
                enabled = name.isNotBlank() && usernameOk,
            ) { Text("Создать", color = if (name.isNotBlank() && usernameOk) c.accent else c.muted) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Новый бот", color = c.text) },
        text = {
            Column {
                // The name is cut to 64 characters on every edit but is trimmed only at submit.
                Field(name, "Название (например, Погода)") { name = it.take(64) }
                Spacer(Modifier.height(8.dp))
                // take(32) runs before "@" is removed, so pasting "@" plus 32 characters leaves
                // 31. Inner spaces survive trim() and then fail the regex.
                Field(username, "Имя: weather_bot") { username = it.take(32).replace("@", "").trim() }
                // The hint turns to the danger colour only when the username is non-empty and
                // invalid; an empty field keeps it muted.
                Text(
                    "Латиница, цифры и «_», в конце — «bot».",
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (username.isEmpty() || usernameOk) c.muted else c.danger,
                    fontSize = 12.sp,
                )
            }
        },
        containerColor = menuBg,
    )
}

@Composable
private fun Field(value: String, placeholder: String, onChange: (String) -> Unit) {
    val c = C
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.field)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // BasicTextField has no placeholder of its own, so muted text is drawn under it in the
        // same Box while the value is empty.
        if (value.isEmpty()) Text(placeholder, color = c.muted, fontSize = 15.sp)
        BasicTextField(
            value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = c.text, fontSize = 15.sp),
            cursorBrush = SolidColor(c.accent),
        )
    }
}

// ── Диалоги ботов ────────────────────────────────────────────────────────────

@Composable
fun BotDialogs(vm: AppViewModel) {
    val c = C
    val ctx = LocalContext.current

    // botToken is destructured into a name and a token. Every button and the outside dismiss set
    // it to null, so this dialog shows the token only until it is closed. Copy also shows a toast.
    vm.botToken?.let { (name, token) ->
        AlertDialog(
            onDismissRequest = { vm.botToken = null },
            confirmButton = {
                TextButton(onClick = { copy(ctx, token); vm.toast("Токен скопирован"); vm.botToken = null }) { Text("Копировать") }
            },
            dismissButton = { TextButton(onClick = { vm.botToken = null }) { Text("Закрыть") } },
            title = { Text("Токен «$name»", color = c.text) },
            text = {
                Column {
                    Text("Храните токен в секрете: с ним можно управлять ботом. Мы покажем его только сейчас.",
                         color = c.text, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    // The token is shown in a monospace font on a field-coloured block so its
                    // characters are easy to read and check.
                    Text(token, color = c.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                         modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                             .background(c.field).padding(10.dp))
                }
            },
            containerColor = menuBg,
        )
    }

    // Any non-null botAlert is shown as a plain message with a single OK; clearing the field is
    // the only way this dialog closes.
    vm.botAlert?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.botAlert = null },
            confirmButton = { TextButton(onClick = { vm.botAlert = null }) { Text("OK") } },
            text = { Text(msg, color = c.text, fontSize = 16.sp) },
            containerColor = menuBg,
        )
    }
}
