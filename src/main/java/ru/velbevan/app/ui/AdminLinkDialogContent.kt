/*
 * Shows the admin link dialog body: a warning, the link text and two action buttons. The link,
 * context and close callback come from the constructor and are shared by both actions. Copy puts
 * the link on the system clipboard, shows a toast and leaves the dialog open. Share hands the link
 * to the system chooser and then closes the dialog through onClose.
 */
package ru.velbevan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Содержимое диалога с одноразовой ссылкой на админку: предупреждение, сама ссылка
// и кнопки «Копировать» / «Поделиться».
internal class AdminLinkDialogContent(
    private val link: String,
    private val context: Context,
    private val onClose: () -> Unit,
) {
    @Composable
    fun Content() {
        Column {
            Text(
                "Ссылка действует 5 минут и открывается один раз. Никому её не пересылайте — по ней можно войти в админку.",
                color = C.muted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Long links are cut to three lines with an ellipsis, but only on screen; copy and
            // share still use the full string.
            Text(
                text = link,
                color = C.accentText,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            // In the copy action, a null clipboard service makes the safe call skip copying, yet
            // the toast still appears.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Копировать в буфер обмена / отправить ссылку через системный выбор приложения
                TextButton(onClick = {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("Админка", link))
                    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                }) { Text("Копировать") }
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link)
                    runCatching {
                        // runCatching absorbs a failing startActivity, so onClose still runs and
                        // the dialog closes either way.
                        context.startActivity(Intent.createChooser(send, "Отправить ссылку"))
                    }
                    onClose()
                }) { Text("Поделиться") }
            }
        }
    }
}
