/*
 * Lists three legal documents as gray settings rows separated by dividers, and each row opens its
 * own address through openLink with the given context.
 */
package ru.velbevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.R

@Composable
internal fun ColumnScope.HelpLegalRows(context: Context) {
    SettingsRow(
        "Пользовательское соглашение",
        icon = R.drawable.ic_file,
        tint = IconColors.Gray,
    ) { openLink(context, "https://app.example/legal/terms") }
    // Dividers sit only between rows, so none follows the last one.
    RowDivider()
    SettingsRow(
        "Политика конфиденциальности",
        icon = R.drawable.ic_lock,
        tint = IconColors.Gray,
    ) { openLink(context, "https://app.example/legal/privacy") }
    RowDivider()
    SettingsRow(
        "Согласие на обработку данных",
        icon = R.drawable.ic_shield,
        tint = IconColors.Gray,
    ) { openLink(context, "https://app.example/legal/consent") }
}
