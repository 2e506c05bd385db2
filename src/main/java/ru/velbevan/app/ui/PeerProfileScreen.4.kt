package ru.velbevan.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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

private val UrlRe = Regex("(https?://|www\\.)[^\\s]+", RegexOption.IGNORE_CASE)

@Composable
private fun LinkRow(message: Message, onLink: (String) -> Unit) {
    // Only the first link in the text is shown, and nothing is drawn when there is none. The match
    // stops at whitespace, so trailing punctuation stays in the link.
    val url = UrlRe.find(message.text)?.value ?: return
    val full = if (url.startsWith("www.", true)) "https://$url" else url
    val host = runCatching { Uri.parse(full).host }.getOrNull()?.removePrefix("www.") ?: full
    Row(Modifier.fillMaxWidth().clickable { onLink(full) }.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(C.accent), contentAlignment = Alignment.Center) {
            Text(host.take(1).uppercase(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(host, color = C.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Runs of whitespace, newlines included, become one space so the text fits on a single
            // line.
            Text(message.text.replace(Regex("\\s+"), " "), color = C.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(full, color = C.accentText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)     // нижняя подпись — полная ссылка
        }
    }
}

private fun sizeLabel(n: Long): String = when {
    n < 1024 -> "$n Б"
    // Integer division truncates, e.g. 1536 gives "1 КБ"; 1572864 gives "1.5 МБ".
    n < 1024 * 1024 -> "${n / 1024} КБ"
    else -> "%.1f МБ".format(n / (1024.0 * 1024.0))
}

@Composable
private fun SectionRow(icon: Int, label: String, items: List<*>?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Ico(icon, C.muted, 22.dp)
        Spacer(Modifier.width(18.dp))
        Text(label, Modifier.weight(1f), color = C.text, fontSize = 16.sp)
        // Null means the list is not loaded yet; any size of 60 or more, e.g. 75, shows as "60+".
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
