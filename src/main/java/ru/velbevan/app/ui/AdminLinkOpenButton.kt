/*
 * Builds the «Открыть» button: a click asks the system to view the link as a URI, then calls
 * onClose even if starting the activity throws, because runCatching absorbs the failure.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Открыть ссылку в браузере и закрыть диалог
internal class AdminLinkOpenButton(
    private val context: Context,
    private val link: String,
    private val onClose: () -> Unit,
) {
    @Composable
    fun Content() {
        TextButton(onClick = {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
            onClose()
        }) { Text("Открыть") }
    }
}
