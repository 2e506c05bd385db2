/*
 * Draws the profile page for a chat peer, either as a scrolling main page or, while a media
 * section is selected, as one full-page section list, with a blocking confirmation dialog and a
 * full-screen photo or video viewer drawn above either one. The screen reads everything it shows
 * from AppViewModel: the peer, typing state, story list and the lazily loaded per-section message
 * lists, where null means still loading. Local state only chooses what is drawn: the open section
 * index (0 media, 1 files, 2 links, 3 voice, 4 groups, 5 music), the attachment being viewed, the
 * "More" menu and the block dialog. Taps go back to the view model (calls, mute, block, report,
 * playback) or to the browser and clipboard helpers further down.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import kotlin.text.RegexOption

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment
import ru.velbevan.app.R
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import coil.compose.AsyncImage
import ru.velbevan.app.Message
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.CircularProgressIndicator
import ru.velbevan.app.toUi
import androidx.compose.runtime.MutableState
import ru.velbevan.app.serverOrigin

@Composable
fun PeerProfileScreen(vm: AppViewModel, chatIndex: Int) {
    // The chat may be null, so the peer can be shown without a chat; every chat-only block below
    // (action tiles, notification sound row) is guarded on chat != null.
    val chat = vm.chats[chatIndex]
    // A profile loaded into vm.peerProfile takes precedence over the peer stored on the chat; if
    // both are null the composable returns at once and draws nothing, not even the dialog or the
    // viewer.
    val user = vm.peerProfile ?: chat?.peer ?: return
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Открытое вложение (фото/видео) просматривается во весь экран поверх профиля;
    // null — просмотрщик скрыт. Показывается и поверх разделов, а не вместо них.
    val viewing = remember { mutableStateOf<Attachment?>(null) }

    val savedFlag = rememberSaveable { mutableStateOf(false) }

    // Запрос на блокировку ждёт подтверждения одним нажатием.
    val askBlock = remember { mutableStateOf(false) }

    // Собеседник сейчас печатает в этом чате.
    val theyTyping = vm.typing[chatIndex] == true

    // Меню «Ещё» в ряду плиток действий.
    val actionMenuOpen = remember { mutableStateOf(false) }

    // Открытый раздел медиа (null — главная профиля). rememberSaveable: переживает поворот.
    val section = rememberSaveable { mutableStateOf<Int?>(null) }
    val openedSection = section.value
    if (openedSection != null) {
        // Registered only while a section is open, so the system back gesture returns to the main
        // profile page; on the main page back is left to whatever handler the caller installs.
        BackHandler { section.value = null }
        // Раздел рисуется вместо главной профиля, а «назад» возвращает на главную профиля.
        PeerSection(vm, openedSection, { section.value = null }, { viewing.value = it }, { openUrl(ctx, it) }, ctx)
    } else {
        Column(Modifier.fillMaxSize().background(C.screen)) {
            // The empty-title bar's back arrow leaves the whole profile through the view model
            // rather than resetting local state.
            TopBar("", { vm.closePeerProfile() }, C.screen)

            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            ) {
                // Шапка: аватар, имя и статус.
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val avatar = user.avatar
                    // The avatar is clickable only when the user has an avatar, and then it opens
                    // the photo gallery through vm.openPhotos; the inner null check repeats the
                    // enabled condition inside the lambda.
                    Box(
                        Modifier.clip(CircleShape)
                            .clickable(enabled = avatar != null) { if (avatar != null) vm.openPhotos(user) },
                    ) {
                        Avatar(user, 108.dp, false)
                    }
                    Spacer(Modifier.height(14.dp))
                    // The name takes the user's profile colour from the profileColors lookup and
                    // falls back to C.text when the key has no entry; the status line below uses
                    // the accent colour while the peer is typing or online, otherwise muted.
                    Text(
                        withStatus(vm.displayName(user), user), fontSize = 25.sp,
                        fontWeight = FontWeight.SemiBold, color = profileColors[user.color] ?: C.text,
                        textAlign = TextAlign.Center,
                    )
                    // В шапке профиля вместо «был(а) в сети…» — «печатает…», пока собеседник набирает.
                    Text(
                        if (theyTyping) "печатает…" else Fmt.lastSeen(user),
                        fontSize = 15.sp, color = if (theyTyping || user.online) C.accentText else C.muted,
                    )
                }

                // Плитки действий.
                if (chat != null) {
                    // Five equal-weight tiles share the row; the last is wrapped in a Box so the
                    // dropdown menu anchors to that tile.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionTile(R.drawable.ic_call, "Звонок", Modifier.weight(1f)) { vm.startCall(chatIndex) }
                        ActionTile(R.drawable.ic_videocam, "Видео", Modifier.weight(1f)) {
                            vm.startCall(chatIndex, true)
                        }
                        ActionTile(
                            if (chat.muted) R.drawable.ic_bell_off else R.drawable.ic_bell,
                            if (chat.muted) "Без звука" else "Звук",
                            Modifier.weight(1f),
                        ) { vm.toggleMute(chatIndex) }
                        // Closes the profile before opening search, so the search opens on the
                        // chat screen rather than under the profile.
                        ActionTile(R.drawable.ic_search, "Поиск", Modifier.weight(1f)) {
                            vm.closePeerProfile()
                            vm.openChatSearch()
                        }
                        Box(Modifier.weight(1f)) {
                            ActionTile(R.drawable.ic_more, "Ещё", Modifier.fillMaxWidth()) {
                                actionMenuOpen.value = true
                            }
                            // Both menu items close the menu before acting, so the menu never
                            // stays open over the dialog or the report flow.
                            SvoiMenu(actionMenuOpen.value, { actionMenuOpen.value = false }) {
                                DropdownMenuItem(
                                    text = { Text("Заблокировать") },
                                    onClick = {
                                        actionMenuOpen.value = false
                                        askBlock.value = true
                                    },
                                )
                                // Reporting only sets vm.reportTarget to this user's id; showing
                                // the report UI is left to whatever observes that field.
                                DropdownMenuItem(
                                    text = { Text("Пожаловаться") },
                                    onClick = {
                                        actionMenuOpen.value = false
                                        vm.reportTarget = ru.velbevan.app.ReportTarget(userId = user.id)
                                    },
                                )
                            }
                        }
                    }
                }

                // Rows are gathered as composable lambdas first, so dividers go only between rows
                // that exist and the whole card is skipped when none apply, for example a user
                // with no username, phone, bio or birthday opened without a chat.
                val facts = buildList<@Composable () -> Unit> {
                    user.username?.let { username ->
                        add { InfoLine(username, "Имя пользователя") { copy(clipboard, ctx, username) } }
                    }
                    user.phone?.let { phone -> add { InfoLine(phone, "Телефон") { copy(clipboard, ctx, phone) } } }
                    if (user.bio.isNotBlank()) add { InfoLine(user.bio, "О себе") }
                    val bd = Fmt.birthday(user.birthday)
                    if (bd.isNotEmpty()) add { InfoLine(bd, "День рождения") }
                    // Tapping the sound row stores the chat index in vm.chatSoundFor rather than
                    // opening anything here.
                    if (chat != null) add { SettingsRow("Звук уведомлений", R.drawable.ic_bell, IconColors.Red) { vm.chatSoundFor = chatIndex } }
                }
                if (facts.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // A divider is drawn before every row except the first, so three rows get two
                    // dividers.
                    CardBox { facts.forEachIndexed { i, f -> if (i > 0) RowDivider(start = 18.dp); f() } }
                }

                // Истории собеседника — полоска кружков с превью (открыть можно, не выходя в диалог)
                if (vm.profileStories.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    ProfileStoriesRow(vm, user)
                }

                Spacer(Modifier.height(12.dp))
                // The number beside each row comes from the matching view-model list, with null
                // shown as "…" while it loads.
                CardBox {
                    SectionRow(R.drawable.ic_camera, "Медиа", vm.peerPhotos) { section.value = 0 }
                    RowDivider(start = 56.dp)
                    SectionRow(R.drawable.ic_download, "Общие файлы", vm.peerFiles) { section.value = 1 }
                    RowDivider(start = 56.dp)
                    SectionRow(R.drawable.ic_language, "Ссылки", vm.peerLinks) { section.value = 2 }
                    RowDivider(start = 56.dp)
                    SectionRow(R.drawable.ic_mic, "Голосовые", vm.peerVoice) { section.value = 3 }
                    RowDivider(start = 56.dp)
                    // Music uses section index 5 but is listed before Groups (index 4); the index,
                    // not the row order, selects the page and its title.
                    SectionRow(R.drawable.ic_music, "Музыка", vm.peerMusic) { section.value = 5 }
                    RowDivider(start = 56.dp)
                    SectionRow(R.drawable.ic_group, "Группы", vm.peerGroups) { section.value = 4 }
                }

                // Действия с собеседником одной карточкой.
                Spacer(Modifier.height(12.dp))
                CardBox {
                    // Opens the same confirmation as the "More" menu item; blocking is never
                    // immediate.
                    TextButton(onClick = { askBlock.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Заблокировать ${vm.displayName(user)}")
                    }
                }
                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // Drawn after the page branch, so the dialog overlays whichever page is showing; only the
    // confirm button calls vm.setBlocked(user.id, true), and dismissing or cancelling just clears
    // the flag.
    if (askBlock.value) AlertDialog(
        onDismissRequest = { askBlock.value = false },
        confirmButton = {
            TextButton(onClick = { askBlock.value = false; vm.setBlocked(user.id, true) }) {
                Text("Заблокировать")
            }
        },
        dismissButton = {
            TextButton(onClick = { askBlock.value = false }) { Text("Отмена", color = C.accentText) }
        },
        title = { Text("Заблокировать ${vm.displayName(user)}?", color = C.text) },
        text = { Text("Он не сможет писать вам и звонить.", fontSize = 16.sp, color = C.muted) },
        containerColor = C.panel,
    )

    // Просмотрщик поверх всего — и поверх главной, и поверх раздела медиа.
    viewing.value?.let { attachment ->
        if (attachment.isVideo) VideoViewer(attachment) { viewing.value = null }
        else PhotoViewer(attachment, { viewing.value = null }, onSave = { openUrl(ctx, attachment.url) })
    }
}

// Ссылки в тексте: начинаются с http(s):// или www.
private val UrlRe = Regex("""(https?://|www\.)[^\s]+""", RegexOption.IGNORE_CASE)

// Clipboard and browser helpers.
private fun copy(manager: ClipboardManager, context: Context, s: String) {
    // Puts the plain text on the clipboard and confirms with a short toast.
    manager.setText(AnnotatedString(s))
    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
}

// Opens a server path in the browser; failures (e.g. no browser) are ignored.
private fun openUrl(context: Context, s: String) {
    // The path is appended to serverOrigin as text and opened with ACTION_VIEW; runCatching
    // swallows any exception from startActivity, so a missing browser produces no feedback.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(serverOrigin(context) + s)))
    }
}

/** Photo grid: at most 3 items per row, clipped to rounded corners. */
@Composable
private fun PhotoGrid(photos: List<Message>, onOpen: (Attachment) -> Unit) {
    // Cells are separated by 2 dp gaps both across and down, and the rounded clip applies to the
    // grid as a whole, not to each cell.
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // For example, 7 messages give rows of 3, 3 and 1, and the last row is padded with two
        // weighted spacers so its cell keeps the same width as the cells above.
        photos.chunked(3).forEach { rowItems ->
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Messages without an attachment get no cell.
                for (p in rowItems) {
                    // The weight(1f) cell plus aspectRatio(1f) makes every cell a square one third
                    // of the row width, less the gaps.
                    val a = p.attachment ?: continue
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(C.cell)
                            .clickable { onOpen(a) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Videos show their separate thumbnail, while photos load the full image
                        // URL as the preview; a video without a thumbnail gets only the cell
                        // background and the duration badge.
                        val thumb = if (a.isVideo) a.thumb else a.url
                        if (thumb != null) {
                            // Attachment paths are relative and are joined to the server origin as
                            // plain text, so they must begin with a slash.
                            AsyncImage(model = serverOrigin(LocalContext.current) + thumb, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                        if (a.isVideo) {
                            // A missing duration leaves just the play glyph in the badge.
                            val d = a.duration?.let { fmtSec(it) } ?: ""
                            Text("▶ $d",
                                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                                    .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 6.dp, vertical = 1.dp),
                                color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
                // Pad the row with empty cells so columns stay aligned when short.
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun FileRow(message: Message, active: Boolean = false, playing: Boolean = false, progress: Float = 0f, onClick: () -> Unit) {
    // A message without an attachment renders nothing, so the divider drawn before it in the
    // section card stands alone.
    val attachment = message.attachment ?: return
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(C.blue),
            contentAlignment = Alignment.Center,
        ) {
            // Three icon states: pause glyph when this row is the active item and playing, play
            // glyph when active but paused or stopped, and a download icon for plain files.
            if (active && playing) {
                Text("❚❚", color = Color.White, fontSize = 15.sp)
            } else if (active) {
                Text("▶", color = Color.White, fontSize = 17.sp)
            } else {
                Ico(R.drawable.ic_download, Color.White, 22.dp)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The date label is empty when createdAt cannot be parsed, leaving the subtitle to end
            // with " · ".
            val time = Fmt.parse(message.createdAt)?.let { Fmt.dayLabel(it) }.orEmpty()
            if (active) {
                // Active rows are audio: audio files show their own name, anything else is
                // labelled as a voice message, and the subtitle shows the duration, or 0 when it
                // is unknown.
                Text(if (attachment.isAudioFile) attachment.name else "Голосовое сообщение", color = C.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(fmtSec(attachment.duration ?: 0.0) + " · " + time, color = C.muted, fontSize = 13.sp)
                // The progress bar appears only once progress is above zero, so an active item
                // that has not started shows no bar.
                if (progress > 0f) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp),
                        color = C.accent,
                        trackColor = C.accent.copy(alpha = 0.2f),
                    )
                }
            } else {
                Text(attachment.name, color = C.text, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Plain file rows show the name, truncated with an ellipsis, and a size label from
                // sizeLabel.
                Text(sizeLabel(attachment.size) + " · " + time, color = C.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Uses 1024-based units: 512 gives "512 Б", 1500 gives "1 КБ" because of integer division, and 5
 * 242 880 gives "5.0 МБ"; the decimal separator follows the default locale because String.format
 * is used without one.
 */
internal fun sizeLabel(n: Long): String = when {
    n < 1024 -> "$n Б"
    n < 1024 * 1024 -> "${n / 1024} КБ"
    else -> "%.1f МБ".format(n / (1024.0 * 1024.0))
}

@Composable
private fun LinkRow(message: Message, onLink: (String) -> Unit) {
    // Only the first match in the message text is used, and the match runs up to the next
    // whitespace character; a message with no match renders no row.
    val url = UrlRe.find(message.text)?.value ?: return
    val full = if (url.startsWith("www.", true)) "https://$url" else url
    val host = runCatching { Uri.parse(full).host }.getOrNull()?.removePrefix("www.") ?: full
    Row(Modifier.fillMaxWidth().clickable { onLink(full) }.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(C.accent), contentAlignment = Alignment.Center) {
            // The badge shows the first character of the host in upper case, "E" in the example
            // above.
            Text(host.take(1).uppercase(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(host, color = C.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Runs of whitespace, including line breaks, are collapsed to single spaces so the
            // message preview stays on one line.
            Text(message.text.replace(Regex("\\s+"), " "), color = C.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(full, color = C.accentText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)     // нижняя подпись — полная ссылка
        }
    }
}

@Composable
private fun SectionRow(icon: Int, label: String, items: List<*>?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Ico(icon, C.muted, 22.dp)
        Spacer(Modifier.width(18.dp))
        Text(label, Modifier.weight(1f), color = C.text, fontSize = 16.sp)
        // null means the list is still loading and is shown as "…"; any count of 60 or more is
        // shown as "60+", so 75 items read "60+" while 12 read "12".
        val count = when {
            items == null -> "…"
            items.size >= 60 -> "60+"
            else -> "${items.size}"
        }
        Text(count, color = C.muted, fontSize = 15.sp)
        Spacer(Modifier.width(6.dp))
        Text("›", color = C.muted, fontSize = 20.sp)
    }
}

// Страницы разделов профиля: полный список медиа/файлов/ссылок/голосовых/групп/музыки.
@Composable
private fun PeerSection(vm: AppViewModel, section: Int, onBack: () -> Unit,
                        onAttachment: (Attachment) -> Unit, onOpenUrl: (String) -> Unit, context: Context) {
    // Indexed directly by the section number, so this order must stay in step with the indices the
    // main page assigns.
    val titles = listOf("Медиа", "Общие файлы", "Ссылки", "Голосовые", "Общие группы", "Музыка")
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar(titles[section], onBack, C.screen)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            // Groups are chats rather than messages, so they take their own branch with the same
            // loading, empty and filled states as the message sections.
            if (section == 4) {
                val groups = vm.peerGroups
                if (groups == null) {
                    CircularProgressIndicator(Modifier.padding(24.dp), C.accent)
                } else if (groups.isEmpty()) {
                    CenterNote("Общих групп нет")
                } else {
                    CardBox {
                        groups.forEachIndexed { i, g ->
                            if (i > 0) RowDivider(70.dp)
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { vm.closePeerProfile(); vm.openChat(g.id) }
                                    .padding(horizontal = 14.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Tapping a group closes the profile first and then opens that
                                // group's chat.
                                Avatar(vm.chatFace(g), 44.dp, false)
                                Spacer(Modifier.width(14.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(vm.chatTitle(g), color = C.text,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(membersWord(g.membersCount), color = C.muted, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            } else {
                // Any index other than 0, 1, 2 or 5 falls through to the voice list, and that
                // covers section 3.
                val list = when (section) {
                    0 -> vm.peerPhotos
                    1 -> vm.peerFiles
                    2 -> vm.peerLinks
                    5 -> vm.peerMusic
                    else -> vm.peerVoice
                }
                // A null list shows a spinner while it loads; an empty list shows a
                // section-specific note instead of an empty card.
                if (list == null) {
                    CircularProgressIndicator(Modifier.padding(24.dp), C.accent)
                } else if (list.isEmpty()) {
                    CenterNote(when (section) {
                        0 -> "Общих фото и видео пока нет"
                        1 -> "Общих файлов пока нет"
                        2 -> "Общих ссылок пока нет"
                        5 -> "Музыки пока нет"
                        else -> "Голосовых пока нет"
                    })
                } else if (section == 0) {
                    // Only section 0 uses the grid; every other section lists rows in a card with
                    // inset dividers.
                    PhotoGrid(list, onAttachment)
                } else {
                    CardBox {
                        list.forEachIndexed { i, m ->
                            if (i > 0) RowDivider(70.dp)
                            if (section == 2) {
                                // Link rows open the full URL from the message directly, without
                                // the server-origin prefix that openUrl adds, and any failure to
                                // start the browser is ignored.
                                LinkRow(m) { url ->
                                    try { context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Throwable) {}
                                }
                            } else {
                                // Voice and music sections treat every attached item as audio; in
                                // the files section only attachments flagged isVoice do, and the
                                // rest are shown as downloadable files.
                                val voice = m.attachment != null &&
                                    (section == 3 || section == 5 || m.attachment!!.isVoice)
                                // The playback key is "v" plus the message id; progress is passed
                                // whenever this item is the current one, even while paused, but
                                // the playing flag needs it both current and not paused.
                                FileRow(
                                    m, voice,
                                    voice && vm.playingVoice == "v${m.id}" && !vm.voicePaused,
                                    if (vm.playingVoice == "v${m.id}") vm.voiceProgress else 0f,
                                ) {
                                    // The tap handler ignores messages without an attachment.
                                    val att = m.attachment ?: return@FileRow
                                    // For music, the queue is the section list in reverse order:
                                    // with a list of m3, m2, m1 and a tap on m2, the queue is m1,
                                    // m2, m3 and playback starts at index 1; tapping the current
                                    // track toggles pause instead of restarting. Voice items play
                                    // singly through playVoice, and other files open their server
                                    // path in the browser.
                                    if (section == 5) {
                                        // Музыка: весь список — очередь плеера.
                                        val ui = list.reversed().map { it.toUi() }
                                        if (vm.playingVoice == "v${m.id}")
                                            vm.toggleVoice(ui.first { it.id == m.id })
                                        else vm.playList(ui, ui.indexOfFirst { it.id == m.id })
                                    } else if (section == 3 || att.isVoice) vm.playVoice("v${m.id}", att)
                                    else onOpenUrl(att.url)
                                }
                            }
                        }
                    }
                }
            }
            // The bottom spacer keeps the last row clear of the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Small state setters and recomposition wrappers that re-invoke the screen and its rows.

private fun setAttachmentState(state: MutableState<Attachment?>, attachment: Attachment) {
    state.value = attachment
}

private fun setIntegerState(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

@Composable
private fun recomposeFileRow(message: Message, active: Boolean, playing: Boolean, progress: Float, onClick: () -> Unit) {
    FileRow(message, active, playing, progress, onClick)
}

@Composable
private fun recomposeFileRowAgain(message: Message, active: Boolean, playing: Boolean, progress: Float, onClick: () -> Unit) {
    FileRow(message, active, playing, progress, onClick)
}

@Composable
private fun recomposeLinkRow(message: Message, onClick: (String) -> Unit) {
    LinkRow(message, onClick)
}

@Composable
private fun recomposeLinkRowAgain(message: Message, onClick: (String) -> Unit) {
    LinkRow(message, onClick)
}

@Composable
private fun recomposePeerProfileScreen(vm: AppViewModel, index: Int) {
    PeerProfileScreen(vm, index)
}

@Composable
private fun recomposePeerProfileScreenAgain(vm: AppViewModel, index: Int) {
    PeerProfileScreen(vm, index)
}

@Composable
private fun recomposePeerSection(vm: AppViewModel, index: Int, onClick: () -> Unit, onAttachmentClick: (Attachment) -> Unit, onLinkClick: (String) -> Unit, context: Context) {
    PeerSection(vm, index, onClick, onAttachmentClick, onLinkClick, context)
}

@Composable
private fun recomposePhotoGrid(list: List<Message>, onClick: (Attachment) -> Unit) {
    PhotoGrid(list, onClick)
}

@Composable
private fun recomposeSectionRow(count: Int, title: String, list: List<*>, onClick: () -> Unit) {
    SectionRow(count, title, list, onClick)
}
