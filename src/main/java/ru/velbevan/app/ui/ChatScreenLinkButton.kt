package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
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
            // Clamped in case the selection runs past the text, since substring would throw.
            val s = selection.min.coerceAtMost(value.text.length)
            val e = selection.max.coerceAtMost(value.text.length)
            // Brackets are removed so the label cannot close the link text.
            val sel = value.text.substring(s, e).replace("[", "").replace("]", "")
            val md = "[$sel]($full)"
            onChange(TextFieldValue(
                value.text.substring(0, s) + md + value.text.substring(e),
                TextRange(s + md.length)))
        }
        linkAsk.value = null
    }) { Text("Добавить", color = C.accent) }
}
