/*
 * Renders the contacts tab, which asks for permission to read contacts, starts the view model's
 * contact sync and lists the users it matched. ContactsScreen keeps a local permission flag. Once
 * that flag is true, syncContacts fills vm.contacts, and a non-null vm.contacts in turn triggers
 * loadJoinedContacts. The body shows one of three states: a permission prompt, a spinner while
 * contacts is null, or a lazy list. The list holds an optional recently-joined block, then one of
 * the error, empty or header items, then the matched rows and a footer.
 */
package ru.velbevan.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.ContactEntry

@Composable
fun ContactsScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // The initial value comes from the view model, and remember keeps it for as long as the screen
    // stays in composition. After that, only the launcher callback below changes it.
    var permissionGranted by remember { mutableStateOf(vm.hasContactsPermission()) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionGranted = granted
        // When access is granted, the flag flips and a sync starts at once. When it is denied, the
        // flag stays false and the prompt remains on screen.
        if (granted) vm.syncContacts()
    }
    // Автоматически подбираем совпадения при первом открытии вкладки (если уже разрешено).
    LaunchedEffect(permissionGranted) {
        // This reruns whenever the flag changes. The null check means that returning to the tab
        // with contacts already loaded does not start another sync.
        if (permissionGranted && vm.contacts == null) vm.syncContacts()
    }
    // This is keyed on the contacts value itself, so every new non-null result from a sync reloads
    // the joined list. While contacts is null, nothing happens.
    LaunchedEffect(vm.contacts) { if (vm.contacts != null) vm.loadJoinedContacts() }

    Column(Modifier.fillMaxSize()) {
        TopBar("Контакты", right = {
            if (permissionGranted) {
                // This is a 44dp circular tap target that is shown only with permission. While
                // vm.contactsLoading is true, its glyph is replaced by a small spinner.
                Box(Modifier.size(44.dp).clip(CircleShape).clickable { vm.syncContacts() }, contentAlignment = Alignment.Center) {
                    if (vm.contactsLoading) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = C.blue, strokeWidth = 2.dp)
                    } else {
                        Text("⟳", color = C.blue, fontSize = 22.sp)
                    }
                }
            }
        })
        HorizontalDivider(color = C.hair)

        // Copying the value into a local lets the when branches below treat it as non-null,
        // because a property read does not smart-cast.
        val matched = vm.contacts
        // With weight(1f), the content takes whatever height is left between the top bar and the
        // bottom spacer.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The permission state is checked first, so without permission the prompt appears
                // even if contacts were loaded earlier.
                !permissionGranted -> {
                    Column(
                        Modifier.fillMaxSize().padding(28.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("♙", color = C.compose, fontSize = 48.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Найдите знакомых в СВОЙГРАМ",
                            color = C.text,
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Разрешите доступ к контактам — покажем, кто из ваших знакомых уже здесь. " +
                                "Номера только сверяются и не сохраняются на сервере.",
                            color = C.muted,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(20.dp))
                        PrimaryButton(
                            "Разрешить доступ к контактам",
                            onClick = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
                        )
                    }
                }
                // A null value means no sync result has arrived yet. An empty list means a sync
                // finished with no matches, and it falls through to the list branch.
                matched == null -> {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.Center),
                        color = C.accent,
                    )
                }
                else -> {
                    LazyColumn(Modifier.fillMaxSize()) {
                        val err = vm.contactsError
                        // At most five joined users are shown. For example, with eight joined
                        // entries only the first five in list order appear.
                        val joined = vm.joinedContacts.take(5)
                        // The joined block is hidden whenever there is an error, even if the
                        // joined list has entries.
                        if (err == null && joined.isNotEmpty()) {
                            item { Text("Недавно присоединились", Modifier.padding(12.dp), color = C.muted, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                            // The "j" prefix keeps these keys distinct from the matched rows'
                            // keys, so a user who appears in both sections does not produce
                            // duplicate LazyColumn keys. Each row's entry is built with
                            // vm.displayName.
                            items(joined, key = { "j" + it.user.id }) { j ->
                                ContactRow(ContactEntry(j.user, vm.displayName(j.user)), onClick = { vm.openChat(j.user) })
                            }
                        }
                        when {
                            // An error takes priority over the empty and header items. The matched
                            // rows below are still listed while the error item is shown.
                            err != null -> item { ContactsErrorItem(err, vm) }
                            matched.isEmpty() -> item { ContactsEmptyItem(vm) }
                            else -> item { ContactsListHeader(matched, vm) }
                        }
                        items(matched, key = { it.user.id }) { entry ->
                            ContactRow(entry, onClick = { vm.openChat(entry.user) })
                        }
                        // The footer is always the last item, whichever of the error, empty or
                        // header items was used.
                        item { ContactsFooter(context) }
                    }
                }
            }
        }
        // AppRoot draws the floating tab bar (FloatingNav) over every tab; this space keeps the last
        // rows above it.
        Spacer(Modifier.height(navSpace))
    }
}

/**
 * This item is shown when a sync succeeded but matched nobody. It offers the same invite share as
 * the footer.
 */
@Composable
private fun ContactsEmptyItem(vm: AppViewModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Нет телефонных контактов", color = C.muted, fontSize = 14.sp)
        val context = LocalContext.current
        Spacer(Modifier.height(12.dp))
        SecondaryButton("Пригласить друзей", onClick = { invite(context) })
    }
}

/**
 * This builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks the
 * sharing app each time. The chooser is launched from the passed context.
 */
private fun invite(context: Context) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Я в СВОЙГРАМ — присоединяйся: https://app.example")
    }
    context.startActivity(Intent.createChooser(intent, "Пригласить в СВОЙГРАМ"))
}

/**
 * This displays the error string from the view model beneath a fixed title. Retry reruns the whole
 * contact sync, not only the joined list.
 */
@Composable
private fun ContactsErrorItem(error: String, vm: AppViewModel) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Ошибка связи с сервером", color = C.text, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(error, color = C.muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        SecondaryButton("Повторить", onClick = { vm.syncContacts() })
    }
}

/**
 * The title shows the number of matches; for example, three entries end in "· 3". The text link on
 * the right triggers the same sync as the top-bar button.
 */
@Composable
private fun ContactsListHeader(matched: List<ContactEntry>, vm: AppViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Ваши знакомые в СВОЙГРАМ · ${matched.size}",
            color = C.muted,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            "Обновить",
            color = C.blue,
            fontSize = 13.sp,
            modifier = Modifier.clickable { vm.syncContacts() },
        )
    }
}

/**
 * The footer pairs the invite share with a note about contact storage, which ends the list in
 * every non-error state and also in the error state.
 */
@Composable
private fun ContactsFooter(context: Context) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SecondaryButton("Пригласить друзей", onClick = { invite(context) })
        Spacer(Modifier.height(8.dp))
        Text(
            "Мы не храним ваши контакты на сервере",
            color = C.muted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A single row shows the avatar, the contact name cut to one ellipsized line, and a status line.
 * Tapping anywhere on the full-width row calls onClick.
 */
@Composable
private fun ContactRow(entry: ContactEntry, onClick: () -> Unit) {
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(entry.user, 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    entry.contactName,
                    color = C.text,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Online users get the online label in blue. Everyone else gets Fmt.lastSeen in
                // gray.
                Text(
                    if (entry.user.online) "в сети" else Fmt.lastSeen(entry.user),
                    color = if (entry.user.online) C.blue else C.gray,
                    fontSize = 13.sp,
                )
            }
        }
        // The 76dp start inset equals 16dp of row padding plus a 48dp avatar plus a 12dp spacer,
        // so the divider lines up with the text column.
        HorizontalDivider(Modifier.padding(start = 76.dp), color = C.hair)
    }
}
