/*
 * Copies a message's text to the clipboard and then shows a short toast confirming the copy.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ru.velbevan.app.UiMsg

class CopyTextAction(
    private val clipboard: ClipboardManager,
    private val msg: UiMsg,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.text))
        // Shown only after setText returns, using the given context.
        Toast.makeText(context, "Текст скопирован", Toast.LENGTH_SHORT).show()
    }
}
