/*
 * Shows storage and traffic usage rows, and tapping either one writes its key, "storage" or
 * "traffic", into the shared dialog state for the caller to act on.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.R
import ru.velbevan.app.Traffic

@Composable
fun ColumnScope.DataPageRows(total: Long?, dialog: MutableState<String>) {
    SettingsRow(
        "Использование памяти",
        R.drawable.ic_storage,
        IconColors.Blue,
        total?.let { sizeLabel(it) } ?: "…"
    ) { dialog.value = "storage" }
    RowDivider()
    SettingsRow(
        "Использование трафика",
        R.drawable.ic_refresh,
        IconColors.Green,
        sizeLabel(Traffic.total())
    ) { dialog.value = "traffic" }
}
