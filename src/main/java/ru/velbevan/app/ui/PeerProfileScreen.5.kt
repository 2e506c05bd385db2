package ru.velbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment
import ru.velbevan.app.toUi

// Страницы разделов профиля: полный список медиа/файлов/ссылок/голосовых/групп/музыки.
@Composable
private fun PeerSection(vm: AppViewModel, section: Int, onBack: () -> Unit,
                        onAttachment: (Attachment) -> Unit, onOpenUrl: (String) -> Unit, context: Context) {
    // The order must match the section numbers 0..5. Any other section value throws here.
    val titles = listOf("Медиа", "Общие файлы", "Ссылки", "Голосовые", "Общие группы", "Музыка")
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar(titles[section], onBack, C.screen)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            if (section == 4) {
                val groups = vm.peerGroups
                // Null means still loading and shows a spinner. An empty list means there are no
                // shared groups.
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
                // Section 3 (voice) falls through to else.
                val list = when (section) {
                    0 -> vm.peerPhotos
                    1 -> vm.peerFiles
                    2 -> vm.peerLinks
                    5 -> vm.peerMusic
                    else -> vm.peerVoice
                }
                // Null means loading and empty shows a section-specific note, the same as for
                // groups.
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
                    PhotoGrid(list, onAttachment)
                } else {
                    CardBox {
                        list.forEachIndexed { i, m ->
                            if (i > 0) RowDivider(70.dp)
                            if (section == 2) {
                                // If no activity can open the URL, the error is caught and
                                // ignored, so the tap does nothing.
                                LinkRow(m) { url ->
                                    try { context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Throwable) {}
                                }
                            } else {
                                // Sections 3 and 5 treat every row with an attachment as playable.
                                // Other sections check isVoice(). A row without an attachment is
                                // never playable.
                                val voice = m.attachment != null &&
                                    (section == 3 || section == 5 || m.attachment!!.isVoice())
                                // Playback state matches on the key "v" plus the message id, the
                                // same key passed to playVoice. Progress shows only for the row
                                // that is currently playing.
                                FileRow(
                                    m, voice,
                                    voice && vm.playingVoice == "v${m.id}" && !vm.voicePaused,
                                    if (vm.playingVoice == "v${m.id}") vm.voiceProgress else 0f,
                                ) {
                                    // A row without an attachment ignores taps.
                                    val att = m.attachment ?: return@FileRow
                                    if (section == 5) {
                                        // Музыка: весь список — очередь плеера.
                                        val ui = list.reversed().map { it.toUi() }
                                        // Tapping the current track toggles pause instead of
                                        // restarting the queue. Otherwise the whole list,
                                        // reversed, becomes the queue. The start index is found by
                                        // id, not by row position. With 3 rows, tapping the first
                                        // row starts at queue index 2.
                                        if (vm.playingVoice == "v${m.id}")
                                            vm.toggleVoice(ui.first { it.id == m.id })
                                        else vm.playList(ui, ui.indexOfFirst { it.id == m.id })
                                    } else if (section == 3 || att.isVoice()) vm.playVoice("v${m.id}", att)
                                    else onOpenUrl(att.url)
                                }
                            }
                        }
                    }
                }
            }
            // Keeps the last row clear of the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
