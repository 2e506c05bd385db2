/*
 * Fills the forward picker with one row per chat; tapping a row passes that chat's id to
 * vm.forwardTo. Each row shows an avatar, a one-line title and a subtitle. The subtitle marks the
 * chat being forwarded from; otherwise it gives a subscriber count for channels, a member count
 * for groups, or the peer's username.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat

// Одна строка на чат; ключ строки — id чата.
fun LazyListScope.forwardChatItems(vm: AppViewModel, chats: List<Chat>, fromChat: Int) {
    // Using chat ids as keys keeps each row's identity when the list reorders, and Compose rejects
    // duplicate keys.
    items(chats, key = { it.id }) { ch -> ForwardRow(vm, ch, fromChat) }
}

@Composable
private fun ForwardRow(vm: AppViewModel, ch: Chat, fromChat: Int) {
    // Пересылаем одним тапом по строке.
    Row(
        Modifier.fillMaxWidth().clickable { vm.forwardTo(ch.id) }.padding(horizontal=14.dp, vertical=8.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Avatar(vm.chatFace(ch), 44.dp, false)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the rest of the row's width, so a long title is cut off
        // with an ellipsis instead of spilling past the row.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Text(vm.chatTitle(ch), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                color = C.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                when {
                    ch.id == fromChat -> "этот чат"
                    ch.isChannel -> subscribersWord(ch.membersCount)
                    ch.isGroup   -> membersWord(ch.membersCount)
                    else         -> "@" + (ch.peer?.username ?: "")
                }, fontSize = 14.sp, color = C.gray, maxLines = 1
            )
        }
    }
}
