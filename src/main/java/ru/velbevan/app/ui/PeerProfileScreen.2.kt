package ru.velbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.velbevan.app.Attachment
import ru.velbevan.app.Message

// Clipboard and browser helpers.
private fun copy(manager: ClipboardManager, context: Context, s: String) {
    manager.setText(AnnotatedString(s))
    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
}

// Opens a site path in the browser; failures (e.g. no browser) are ignored.
private fun openUrl(context: Context, s: String) {
    runCatching {
        // `s` is appended unchanged, so it must start with a slash or it becomes part of the host
        // name.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example" + s)))
    }
}

/** Photo grid: at most 3 items per row, clipped to rounded corners. */
@Composable
private fun PhotoGrid(photos: List<Message>, onOpen: (Attachment) -> Unit) {
    // Clipping the whole column rounds only the outer corners of the grid, not each cell.
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Rows hold up to 3 messages: 7 photos give rows of 3, 3 and 1, and the last row is padded
        // with 2 empty cells.
        photos.chunked(3).forEach { rowItems ->
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Messages without an attachment get no cell.
                for (p in rowItems) {
                    val a = p.attachment ?: continue
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(C.cell)
                            .clickable { onOpen(a) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Videos show their thumbnail, while images load the full file at `url` as
                        // their preview. With no path, the cell shows only its background colour.
                        val thumb = if (a.isVideo()) a.thumb else a.url
                        if (thumb != null) {
                            // Attachment paths are relative and are joined to the site origin as
                            // plain text, so they must begin with a slash.
                            AsyncImage(model = "https://app.example" + thumb, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                        if (a.isVideo()) {
                            // A missing duration leaves just the play mark.
                            val d = a.duration?.let { fmtDuration(it) } ?: ""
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
