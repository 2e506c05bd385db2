/*
 * Shows a URL prompt for the selected text and, on confirm, replaces that selection with a
 * markdown link. The dialog is driven entirely by linkAsk: a non-null range opens it, and every
 * way out (confirm, cancel, outside tap) sets it back to null. The entered URL lives in state
 * owned by LinkPrompt. LinkButton reads that URL, strips whitespace and ")" from it, splices the
 * link into the text and calls onChange with the new text and cursor.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

@Composable
private fun LinkButton(
    value: TextFieldValue,
    selection: TextRange,
    onChange: (TextFieldValue) -> Unit,
    linkUrl: MutableState<String>,
    linkAsk: MutableState<TextRange?>,
) {
    // Wraps the selected text into a markdown link [text](url); the URL prompt is closed in any case.
    TextButton(onClick = {
        val url = linkUrl.value.trim().replace(Regex("[\\s)]"), "")
        if (url.isNotEmpty() && url != "https://") {
            val full = if (url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true)) url else "https://$url"
            // Clamping keeps substring in bounds if the text got shorter after the range was
            // stored; min and max also handle a backwards selection.
            val s = selection.min.coerceAtMost(value.text.length)
            val e = selection.max.coerceAtMost(value.text.length)
            // Square brackets are removed so the selected text cannot end the link label early.
            val sel = value.text.substring(s, e).replace("[", "").replace("]", "")
            val md = "[$sel]($full)"
            onChange(TextFieldValue(
                value.text.substring(0, s) + md + value.text.substring(e),
                TextRange(s + md.length)))
        }
        linkAsk.value = null
    }) { Text("Добавить", color = C.accent) }
}

/** Окно «Ссылка»: адрес для выделенного текста; «Добавить» оборачивает его в [текст](адрес). */
@Composable
fun LinkPrompt(value: TextFieldValue, onChange: (TextFieldValue) -> Unit, linkAsk: MutableState<TextRange?>) {
    // With no stored range, nothing is drawn.
    val sel = linkAsk.value ?: return
    val linkUrl = remember(sel) { mutableStateOf("https://") }
    AlertDialog(
        onDismissRequest = { linkAsk.value = null },
        containerColor = C.card,
        title = { Text("Ссылка", color = C.text) },
        text = { Field(linkUrl.value, { linkUrl.value = it }, "https://", keyboardType = KeyboardType.Uri) },
        confirmButton = { LinkButton(value, sel, onChange, linkUrl, linkAsk) },
        dismissButton = { TextButton(onClick = { linkAsk.value = null }) { Text("Отмена", color = C.muted) } },
    )
}
