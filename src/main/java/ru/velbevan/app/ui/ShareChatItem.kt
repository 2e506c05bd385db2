/*
 * Renders one chat row in the share-target list and, on tap, delivers the pending shared content
 * into that chat. The tap consumes vm.pendingShare, stores any text as the chat's draft, opens the
 * chat, and then turns each shared uri into a PreviewItem through previewItemOf for the send
 * preview. The subtitle line depends on whether the chat is a channel, a group or a one-to-one
 * conversation.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.Draft
import ru.velbevan.app.PreviewItem

/** Чат в списке «Отправить в…»: нажатие открывает его, текст ложится в черновик, файлы — в предпросмотр. */
@Composable
fun ShareChatItem(c: Chat, vm: AppViewModel) {
    val ctx = LocalContext.current
    Row(
        Modifier.fillMaxWidth().clickable {
            // The share is cleared before anything else, so a repeated tap finds null and does
            // nothing; with no pending share the row does nothing at all.
            val share = vm.pendingShare ?: return@clickable
            vm.pendingShare = null
            // Черновик — до открытия: поле ввода чата берёт его при первом показе.
            if (share.text.isNotBlank()) { vm.saveDraft(c.id, share.text); vm.chats[c.id] = (vm.chats[c.id] ?: c).copy(draft = Draft(share.text)) }
            vm.openChat(c.id)
            // Files reach the send preview only after the chat is opened, each uri described on
            // its own by previewItemOf.
            if (share.uris.isNotEmpty()) vm.openSendPreview(share.uris.map { previewItemOf(ctx, it) })
        }.padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(vm.chatFace(c), 46.dp, false)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(vm.chatTitle(c), color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            val sub = when {
                c.isChannel -> subscribersWord(c.membersCount)
                c.isGroup -> membersWord(c.membersCount)
                else -> Fmt.lastSeen(c.peer)
            }
            // An empty subtitle hides the second line, leaving only the title.
            if (sub.isNotEmpty()) Text(sub, color = C.muted, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/** Имя, размер и тип файла по его адресу — для предпросмотра отправки. */
private fun previewItemOf(ctx: Context, uri: Uri): PreviewItem {
    val mime = ctx.contentResolver.getType(uri)
    // Fallbacks are the uri's last path segment or "file" as name and 0 as size; they stay
    // whenever the query returns no row, has null columns or throws, since runCatching swallows
    // the failure.
    var name = uri.lastPathSegment ?: "file"
    var size = 0L
    runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cur ->
            if (cur.moveToFirst()) {
                // Column 0 is DISPLAY_NAME and column 1 is SIZE, matching the order of the
                // projection above.
                cur.getString(0)?.let { name = it }
                if (!cur.isNull(1)) size = cur.getLong(1)
            }
        }
    }
    // Only the MIME prefix decides: "image/png" gives "image", "video/mp4" gives "video", and a
    // null or any other type gives "file".
    val kind = when {
        mime?.startsWith("image/") == true -> "image"
        mime?.startsWith("video/") == true -> "video"
        else -> "file"
    }
    return PreviewItem(uri.toString(), kind, name, size, mime)
}
