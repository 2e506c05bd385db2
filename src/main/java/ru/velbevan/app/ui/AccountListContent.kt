/*
 * Draws one row per saved account from the view model, with a check mark on the signed-in one and
 * a tap on any other switching to it. Below them comes an add-account row while the list is under
 * the saved-account limit.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import ru.velbevan.app.R
import ru.velbevan.app.SavedAccount
import ru.velbevan.app.User

@Composable
fun ColumnScope.AccountListContent(vm: AppViewModel) {
    vm.accounts.forEachIndexed { i, acc ->
        if (i > 0) RowDivider(start = 62.dp)
        val isMe = vm.me?.id == acc.id
        // Clicking is turned off for the current account, so it cannot switch to itself.
        Row(Modifier.fillMaxWidth().clickable(enabled = !isMe) { vm.switchAccount(acc) }
            .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Avatar(User(id = acc.id, name = acc.name, avatar = acc.avatar), 36.dp, false)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(acc.name.ifBlank { "Аккаунт" }, color = C.text, fontSize = 16.sp)
                acc.phone?.let { Text(it, color = C.muted, fontSize = 13.sp) }
            }
            if (isMe) Text("✓", color = C.accent, fontSize = 18.sp)
        }
    }
    // The add row is hidden once the count reaches SavedAccount.MAX.
    if (vm.accounts.size < SavedAccount.MAX) {
        // With no accounts the add row stands alone, without a leading divider.
        if (vm.accounts.isNotEmpty()) RowDivider()
        SettingsRow("Добавить аккаунт", R.drawable.ic_person_add, IconColors.Blue) { vm.addAccount() }
    }
}
