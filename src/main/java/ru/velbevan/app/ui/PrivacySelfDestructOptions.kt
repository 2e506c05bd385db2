/*
 * Draws a radio list of account self-destruct periods in months. The current choice comes from the
 * user's deleteAfterMonths, or 0 ("never") when there is no user. Tapping a row passes its month
 * count to vm.setSelfDestruct. A divider goes before every row except the first.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

// Опции самоуничтожения аккаунта.
internal fun PrivacySelfDestructOptions(
    me: User?,
    vm: AppViewModel,
): @Composable ColumnScope.() -> Unit = {
    val selected = me?.deleteAfterMonths ?: 0
    val options =
        listOf(
            0 to "Никогда",
            1 to "Если не заходил 1 месяц",
            3 to "Если не заходил 3 месяца",
            6 to "Если не заходил 6 месяцев",
            12 to "Если не заходил 12 месяцев",
        )
    options.forEachIndexed { index, option ->
        if (index != 0) RowDivider(56.dp)
        // The whole row is clickable, and clickable comes before padding, so the padded area also
        // takes the tap.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { vm.setSelfDestruct(option.first) }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio is marked only on an exact month match, so a stored value such as 2 leaves
            // no row marked.
            Radio(selected == option.first)
            Spacer(Modifier.width(18.dp))
            Text(option.second, fontSize = 16.sp, color = C.text)
        }
    }
}
