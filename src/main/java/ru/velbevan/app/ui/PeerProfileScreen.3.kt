package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.Message
import ru.velbevan.app.R

@Composable
private fun FileRow(message: Message, active: Boolean = false, playing: Boolean = false, progress: Float = 0f, onClick: () -> Unit) {
    // Without an attachment the row renders nothing, because the early return leaves the
    // composable before it emits any layout.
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
            // Only an active row counts as a voice message. It shows pause while playing and play
            // otherwise. Inactive rows show the download icon.
            if (active && playing) {
                Text("❚❚", color = Color.White, fontSize = 15.sp)
            } else if (active) {
                Text("▶", color = Color.White, fontSize = 17.sp)
            } else {
                Ico(R.drawable.ic_download, Color.White, 22.dp)
            }
        }
        Spacer(Modifier.width(14.dp))
        // The weight gives the text column the remaining width, so a long name is ellipsized
        // instead of pushing the row wider.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // If createdAt fails to parse, the label is empty and the line ends with a bare " · ".
            val time = Fmt.parse(message.createdAt)?.let { Fmt.dayLabel(it) }.orEmpty()
            if (active) {
                Text("Голосовое сообщение", color = C.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(fmtDuration(attachment.duration ?: 0.0) + " · " + time, color = C.muted, fontSize = 13.sp)
                // The bar stays hidden at zero, so an unplayed message shows no empty track.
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
                Text(sizeLabel(attachment.size) + " · " + time, color = C.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Kilobytes are truncated, so 1536 gives "1 КБ". Megabytes use one decimal in the default locale,
 * so 1572864 gives "1.5 МБ" or "1,5 МБ".
 */
private fun sizeLabel(n: Long): String = when {
    n < 1024 -> "$n Б"
    n < 1024 * 1024 -> "${n / 1024} КБ"
    else -> "%.1f МБ".format(n / (1024.0 * 1024.0))
}
