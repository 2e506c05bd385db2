/*
 * Shows a support row when an address is known and an info line otherwise; tapping the row sends a
 * mail intent with a fixed subject to that address.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R

@Composable
internal fun ColumnScope.HelpSupportRow(support: String?, context: Context, model: AppViewModel) {
    // With a null address no tappable row is shown, so sendSupportEmail always gets a non-null
    // address.
    if (support != null) {
        SettingsRow(
            "Написать в поддержку",
            R.drawable.ic_chat,
            IconColors.Blue,
            support,
        ) { sendSupportEmail(support, context, model) }
    } else {
        InfoLine("Адрес поддержки уточняется", "Обновите сервер: velbevan-update")
    }
}

// Falls back to a toast with the address when no mail app can handle the intent
private fun sendSupportEmail(support: String, context: Context, model: AppViewModel) {
    // ACTION_SENDTO with a mailto URI limits the handlers to apps that accept email.
    val intent = Intent(Intent.ACTION_SENDTO)
        .setData(Uri.parse("mailto:$support"))
        .putExtra(Intent.EXTRA_SUBJECT, "СВОЙГРАМ 0.1.72: вопрос")
    runCatching { context.startActivity(intent) }
        .onFailure { model.toast("Почта поддержки: $support") }
}
