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

@Composable
fun PeerProfileScreen(vm: AppViewModel, chatIndex: Int) {
    val chat = vm.chats[chatIndex]
    // Prefer the loaded peer profile and fall back to the chat's peer. If neither exists, the
    // screen draws nothing, including the dialog and the viewer below.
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
    // Read the state once into a local so the null check smart-casts and both branches see the
    // same value.
    val openedSection = section.value
    if (openedSection != null) {
        // This is registered only while a section is open, so back returns to the profile main
        // view instead of leaving the profile.
        BackHandler { section.value = null }
        // Раздел рисуется вместо главной профиля, а «назад» возвращает на главную профиля.
        PeerSection(vm, openedSection, { section.value = null }, { viewing.value = it }, { openUrl(ctx, it) }, ctx)
    } else {
        Column(Modifier.fillMaxSize().background(C.screen)) {
            // The top bar title is left empty because the name appears in the header below.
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
                    // Tapping opens the photos only when there is an avatar; otherwise the click
                    // is disabled.
                    Box(
                        Modifier.clip(CircleShape)
                            .clickable(enabled = avatar != null) { if (avatar != null) vm.openPhotos(user) },
                    ) {
                        Avatar(user, 108.dp, false)
                    }
                    Spacer(Modifier.height(14.dp))
                    // If the user's color has no entry in profileColors, the name falls back to
                    // the normal text color.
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
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionTile(R.drawable.ic_call, "Звонок", Modifier.weight(1f)) { vm.startCall(chatIndex) }
                        ActionTile(R.drawable.ic_videocam, "Видео", Modifier.weight(1f)) {
                            // Passing true starts a video call; the tile to the left starts a
                            // voice call.
                            vm.startCall(chatIndex, true)
                        }
                        ActionTile(
                            if (chat.muted) R.drawable.ic_bell_off else R.drawable.ic_bell,
                            if (chat.muted) "Без звука" else "Звук",
                            Modifier.weight(1f),
                        ) { vm.toggleMute(chatIndex) }
                        // The profile is closed first so the chat search opens in the dialog
                        // underneath it.
                        ActionTile(R.drawable.ic_search, "Поиск", Modifier.weight(1f)) {
                            vm.closePeerProfile()
                            vm.openChatSearch()
                        }
                        // The Box gives the "More" menu the same anchor and width as its tile.
                        Box(Modifier.weight(1f)) {
                            ActionTile(R.drawable.ic_more, "Ещё", Modifier.fillMaxWidth()) {
                                actionMenuOpen.value = true
                            }
                            SvoiMenu(actionMenuOpen.value, { actionMenuOpen.value = false }) {
                                DropdownMenuItem(
                                    text = { Text("Заблокировать") },
                                    onClick = {
                                        actionMenuOpen.value = false
                                        askBlock.value = true
                                    },
                                )
                            }
                        }
                    }
                }

                // Each fact becomes a row only when its field is present, so a peer without a
                // username, phone or bio gets a shorter card, or no card at all.
                val facts = buildList<@Composable () -> Unit> {
                    user.username?.let { username ->
                        add { InfoLine(username, "Имя пользователя") { copy(clipboard, ctx, username) } }
                    }
                    user.phone?.let { phone -> add { InfoLine(phone, "Телефон") { copy(clipboard, ctx, phone) } } }
                    if (user.bio.isNotBlank()) add { InfoLine(user.bio, "О себе") }
                    val bd = Fmt.birthday(user.birthday)
                    // The birthday row is skipped whenever the formatted text comes out empty.
                    if (bd.isNotEmpty()) add { InfoLine(bd, "День рождения") }
                }
                if (facts.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // A divider goes only between rows, never above the first, so any subset of
                    // facts lays out cleanly.
                    CardBox { facts.forEachIndexed { i, f -> if (i > 0) RowDivider(leading = 18.dp); f() } }
                }

                // Истории собеседника — полоска кружков с превью (открыть можно, не выходя в диалог)
                if (vm.profileStories.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    ProfileStoriesRow(vm, user)
                }

                Spacer(Modifier.height(12.dp))
                CardBox {
                    // The number given to each row is the section id handed to PeerSection, not
                    // its position on screen. Music is 5 and Groups is 4 even though Music is
                    // listed first, so reordering rows must not renumber them.
                    SectionRow(R.drawable.ic_camera, "Медиа", vm.peerPhotos) { section.value = 0 }
                    RowDivider(leading = 56.dp)
                    SectionRow(R.drawable.ic_download, "Общие файлы", vm.peerFiles) { section.value = 1 }
                    RowDivider(leading = 56.dp)
                    SectionRow(R.drawable.ic_language, "Ссылки", vm.peerLinks) { section.value = 2 }
                    RowDivider(leading = 56.dp)
                    SectionRow(R.drawable.ic_mic, "Голосовые", vm.peerVoice) { section.value = 3 }
                    RowDivider(leading = 56.dp)
                    SectionRow(R.drawable.ic_music, "Музыка", vm.peerMusic) { section.value = 5 }
                    RowDivider(leading = 56.dp)
                    SectionRow(R.drawable.ic_group, "Группы", vm.peerGroups) { section.value = 4 }
                }

                // Действия с собеседником одной карточкой.
                Spacer(Modifier.height(12.dp))
                CardBox {
                    // This only asks for confirmation; blocking happens in the dialog's confirm
                    // button.
                    TextButton(onClick = { askBlock.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Заблокировать ${vm.displayName(user)}")
                    }
                }
                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // The dialog is drawn after both branches, so it overlays whichever view is showing.
    // Confirming clears the flag before blocking, so the dialog closes even if blocking recomposes
    // the screen.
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
