/*
 * Two screens and two dialogs for chat administration: a page of a chat's extra invite links, an
 * editor for the chat's allowed reactions, and a preview for adding chats from a shared folder
 * link. The invite page reads `vm.inviteLinks` and `vm.inviteJoined`, which are null while
 * loading. It asks `loadInviteLinks` and `loadInviteJoined` to fill them, and it sends changes
 * through `createInviteLink` and `revokeInviteLink`. One `joinedOf` value switches the page
 * between the link list and a single link's joined list, and both back paths clear that value
 * before leaving. The reactions editor turns three modes into the three stored forms that
 * `setReactions` accepts. The folder dialog is driven entirely by `vm.folderLinkOpen`: it shows
 * while that value is set and closes when it is set back to null. Both dialogs use the same
 * `Choice` picker.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.R
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.InviteLinkInfo
import ru.velbevan.app.User

/**
 * The fixed palette offered in "Выбранные" mode, in grid order. A chat's saved set, or the
 * `quickReactions` default, may hold entries outside this list. Such entries stay in the selection
 * and are saved with it, but they have no tile here, so they cannot be toggled off.
 */
private val ReactionChoices = listOf(
    "👍", "❤️", "😂", "😮", "😢", "🔥", "🎉", "👏",
    "👎", "🤔", "😍", "🙏", "💯", "⚡", "🤝", "😡"
)

// ─── Invite links ────────────────────────────────────────────────────────────

@Composable
fun InviteLinksPage(vm: AppViewModel, chatId: Int, onBack: () -> Unit) {
    // `creating` shows `NewLinkDialog` over the page, and a non-null `joinedOf` swaps the whole
    // body to the joined list of that one link. Both are held in `remember`, so they reset to
    // closed and to the link list whenever the page leaves composition.
    var creating by remember { mutableStateOf(false) }
    var joinedOf by remember { mutableStateOf<InviteLinkInfo?>(null) }
    // Read once during composition because it is used later inside click handlers and inside the
    // link-created callback, and a composition local cannot be read from those.
    val clipboard = LocalClipboardManager.current

    // Back first leaves the "who joined" view and only then leaves the page. The TopBar back arrow
    // does the same.
    BackHandler { if (joinedOf != null) joinedOf = null else onBack() }
    // Reloads whenever chatId changes. Re-entering composition with the same id does not reload.
    LaunchedEffect(chatId) { vm.loadInviteLinks(chatId) }

    Column(Modifier.fillMaxSize().background(C.screen)) {
        // The title follows the same `joinedOf` switch as the body, so both views share one bar
        // and one back action.
        TopBar(if (joinedOf == null) "Ссылки-приглашения" else "Кто пришёл", {
            if (joinedOf != null) joinedOf = null else onBack()
        }, C.screen)
        // The page scrolls as one column rather than as a lazy list, so every link row, or every
        // joined person, is composed at once.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)
        ) {
            // Copied to a local val so it can be smart-cast; the delegated state var cannot be.
            val joined = joinedOf
            if (joined != null) {
                // The list is read without any link key, so it shows whatever the last
                // `loadInviteJoined` call left there. The view switch happens in the same click as
                // that call.
                val list = vm.inviteJoined
                when {
                    // null means still loading and empty means loaded with no one, so these two
                    // checks must stay in this order.
                    list == null -> CircularProgressIndicator(
                        Modifier.padding(24.dp), color = C.accent
                    )
                    list.isEmpty() -> CenterNote("По этой ссылке пока никто не пришёл")
                    else -> CardBox {
                        // Dividers go only between rows. They start at 70 dp, which is the 14 dp
                        // row padding plus the 44 dp avatar plus the 12 dp spacer, so each line
                        // begins under the name and not under the avatar.
                        list.forEachIndexed { i, e ->
                            if (i > 0) RowDivider(start = 70.dp)
                            // The time shown is always `joinedAt`. Current members get "вступил(а)
                            // " before it, and people who have since left get "вышел(а) · ".
                            PersonRow(
                                vm, e.user,
                                (if (e.member) "вступил(а) " else "вышел(а) · ") +
                                    Fmt.listTime(e.joinedAt)
                            )
                        }
                    }
                }
            } else {
                CardNote(
                    "Основная ссылка — в профиле. Здесь — дополнительные: со своим " +
                        "названием, сроком, лимитом людей и вступлением по заявке."
                )
                CardBox {
                    // This only opens the dialog. Nothing is sent until the dialog's confirm runs
                    // the `onCreate` handler at the end of this page.
                    SettingsRow(
                        "Новая ссылка", R.drawable.ic_add, IconColors.Blue,
                        onClick = { creating = true }
                    )
                }
                Spacer(Modifier.height(12.dp))

                // This list follows the same convention as the joined list: null means loading,
                // and a list means loaded. It is filled by the `loadInviteLinks` call in the
                // effect above.
                val links = vm.inviteLinks
                when {
                    // null means still loading. An empty list falls through to the "no links yet"
                    // note.
                    links == null -> CircularProgressIndicator(
                        Modifier.padding(24.dp), color = C.accent
                    )
                    else -> if (links.isNotEmpty()) CardBox {
                        // These dividers start at 16 dp to match the horizontal padding of each
                        // link row.
                        links.forEachIndexed { i, l ->
                            if (i > 0) RowDivider(start = 16.dp)
                            Column(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
                            ) {
                                // A blank title falls back to the link's URL with everything up to
                                // and including "://" removed. Inactive links, meaning those with
                                // a non-null `state`, are drawn in the muted colour.
                                Text(
                                    l.title.ifBlank { vm.inviteUrl(l.token).substringAfter("://") },
                                    color = if (l.state != null) C.muted else C.text,
                                    fontSize = 16.sp, fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                                // The facts are added in a fixed order: usage, expiry, approval,
                                // then status. They are joined with " · ", so a limited, expiring,
                                // approval-only active link reads as "3 из 10 · до <time> · по
                                // заявке".
                                val facts = mutableListOf<String>()
                                // A usageLimit of 0 means unlimited. For example, 3 uses with
                                // limit 10 shows "3 из 10", and with limit 0 it shows "вступило:
                                // 3".
                                facts += if (l.usageLimit > 0) "${l.uses} из ${l.usageLimit}"
                                         else "вступило: ${l.uses}"
                                // Links with no expiry simply get no expiry fact, rather than a
                                // "бессрочно" label.
                                l.expiresAt?.let { facts += "до " + Fmt.listTime(it) }
                                if (l.approval) facts += "по заявке"
                                // A non-null state marks the link as inactive. Revoked links get
                                // their own label, and any other state reads as "не действует".
                                if (l.state != null) facts += if (l.revoked) "отозвана" else "не действует"
                                Text(facts.joinToString(" · "), color = C.muted, fontSize = 13.sp)
                                // The revoke or delete action appears on every link. Copy and "Кто
                                // пришёл" depend on the link being active and on it having at
                                // least one use.
                                Row(
                                    Modifier.padding(top = 4.dp),
                                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Copying is offered only for active links.
                                    if (l.state == null) LinkText("Копировать") {
                                        // The copied text is the full URL from `vm.inviteUrl`,
                                        // including the scheme that the title fallback strips.
                                        clipboard.setText(AnnotatedString(vm.inviteUrl(l.token)))
                                        vm.toast("Ссылка скопирована")
                                    }
                                    // The joined list is opened only when someone has used the
                                    // link. The view switches first, and the list fills in when
                                    // loading ends.
                                    if (l.uses > 0) LinkText("Кто пришёл") {
                                        joinedOf = l
                                        vm.loadInviteJoined(chatId, l)
                                    }
                                    // The same call handles both cases. On an active link it reads
                                    // as revoke, and on a revoked one as delete.
                                    LinkText(if (l.revoked) "Удалить" else "Отозвать", danger = true) {
                                        vm.revokeInviteLink(chatId, l)
                                    }
                                }
                            }
                        }
                    } else CenterNote("Дополнительных ссылок пока нет")
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The dialog closes before the request is sent. The URL is copied only in the success
    // callback.
    if (creating) NewLinkDialog(
        onDismiss = { creating = false },
        onCreate = { title, hours, limit, approval ->
            creating = false
            vm.createInviteLink(chatId, title, hours, limit, approval) { url ->
                clipboard.setText(AnnotatedString(url))
                // This runs only when `createInviteLink` invokes its callback with the new URL. If
                // the callback does not run, nothing is copied, but the dialog has already closed.
                vm.toast("Ссылка создана и скопирована")
            }
        }
    )
}

/**
 * Clip comes before clickable so the ripple follows the rounded shape.
 */
@Composable
private fun LinkText(text: String, danger: Boolean = false, onClick: () -> Unit) {
    // Padding comes after `clickable`, so the 4 dp above and below the text is also part of the
    // tap area.
    Text(
        text,
        color = if (danger) C.danger else C.accentText,
        fontSize = 14.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
    )
}

/**
 * One row of the joined list: a 44 dp avatar, the display name cut to one line with an ellipsis,
 * and a muted second line whose text the caller builds. The name comes from `vm.displayName`
 * rather than a field of the user, so the view model decides how a person is named here.
 */
@Composable
private fun PersonRow(vm: AppViewModel, u: User, meta: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(u, 44.dp, false)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(vm.displayName(u), color = C.text, fontSize = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(meta, color = C.muted, fontSize = 13.sp)
        }
    }
}

/**
 * Segmented picker. An item is selected when its key equals value, and keys are compared as
 * strings.
 */
@Composable
private fun Choice(items: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        items.forEach { (v, label) ->
            val on = v == value
            // Selection is shown only by colour and weight. If no key equals `value`, nothing is
            // highlighted, and every item stays tappable even when it is already selected.
            Text(
                label,
                color = if (on) C.accentText else C.text,
                fontSize = 12.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) C.segmentSel else C.field)
                    .clickable { onPick(v) }
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            )
        }
    }
}

/**
 * Collects a link's title, lifetime, user limit and approval flag, then hands them to `onCreate`.
 * It neither closes itself nor validates anything: the caller closes it. Its text state lives in
 * `remember`, so every field starts fresh each time the dialog is shown.
 */
@Composable
private fun NewLinkDialog(
    onDismiss: () -> Unit,
    onCreate: (title: String, hours: Int?, limit: Int, approval: Boolean) -> Unit
) {
    var title by remember { mutableStateOf("") }
    var hours by remember { mutableStateOf("") }    // "" = бессрочно
    var limit by remember { mutableStateOf("0") }   // 0 = безлимит
    var approval by remember { mutableStateOf(false) }

    // On confirm, `hours` of "" becomes null through `toIntOrNull`, which means no expiry.
    // `limit.toInt()` always parses here, because `limit` only ever holds "0" or one of the other
    // keys offered by the `Choice` below it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onCreate(title, hours.toIntOrNull(), limit.toInt(), approval)
            }) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Новая ссылка", color = C.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every edit is cut to 64 characters, so text pasted beyond that is truncated
                // rather than rejected.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(64) },
                    label = { Text("Name") },
                    singleLine = true
                )
                Text("Срок действия", color = C.muted, fontSize = 13.sp)
                // The keys are counts of hours: 1, 24 for a day, 168 for a week, and 720 for
                // thirty days. The empty key is the unlimited choice that becomes null on confirm.
                Choice(
                    listOf("" to "∞", "1" to "1 ч", "24" to "1 д", "168" to "нед.", "720" to "мес."),
                    hours
                ) { hours = it }
                Text("Сколько человек", color = C.muted, fontSize = 13.sp)
                // These keys follow the page's `usageLimit` convention, where 0 is unlimited. For
                // example, choosing "10" sends 10, and the page then shows "3 из 10" after three
                // uses.
                Choice(
                    listOf("0" to "∞", "1" to "1", "10" to "10", "50" to "50", "100" to "100"),
                    limit
                ) { limit = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Вступление по заявке", color = C.text, fontSize = 15.sp,
                        modifier = Modifier.weight(1f)
                    )
                    Switch(checked = approval, onCheckedChange = { approval = it })
                }
            }
        },
        containerColor = C.card
    )
}

// ─── Reactions editor ────────────────────────────────────────────────────────

/**
 * Редактор разрешённых реакций: null — все, пустой список — выключены,
 * иначе — выбранный набор.
 */
@Composable
fun ReactionsDialog(vm: AppViewModel, chat: Chat, onDismiss: () -> Unit) {
    // Derived from chat.reactions only on first composition. A changed chat while the dialog is
    // open does not reset it.
    var mode by remember {
        // The empty check runs only after the null check, so null maps to "all", an empty list to
        // "none", and any non-empty list to "some".
        mutableStateOf(
            when {
                chat.reactions == null -> "all"
                chat.reactions.isEmpty() -> "none"
                else -> "some"
            }
        )
    }
    // Filled once with the current set, or with the first four quickReactions when none is set, so
    // switching to "Выбранные" starts with a usable selection.
    val picked = remember {
        mutableStateListOf<String>().apply {
            // `takeIf` turns an empty saved list into null as well. A chat with reactions turned
            // off therefore also starts from the `quickReactions` default, and not from an empty
            // grid.
            addAll(chat.reactions?.takeIf { it.isNotEmpty() } ?: quickReactions.take(4))
        }
    }

    // Confirm turns the mode into the stored form: null for "all", an empty list for "none", and
    // the picked set for "some". `picked` is kept in every mode but is only sent under "some".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                when (mode) {
                    "all" -> vm.setReactions(chat.id, null)
                    "none" -> vm.setReactions(chat.id, emptyList())
                    else -> {
                        // An empty list is what stores reactions as turned off, so an empty pick
                        // under "Выбранные" is refused rather than silently saved as "Выключены".
                        if (picked.isEmpty()) {
                            vm.toast("Выберите хотя бы одну реакцию")
                            // Returning here skips onDismiss, so the dialog stays open for the
                            // user to pick something.
                            return@TextButton
                        }
                        // `toList` copies the snapshot-state list, so the view model receives a
                        // plain list that later toggles in this dialog cannot change.
                        vm.setReactions(chat.id, picked.toList())
                    }
                }
                onDismiss()
            }) { Text("Готово") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Реакции", color = C.text) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Switching modes does not touch `picked`, so leaving "Выбранные" and coming back
                // shows the tiles exactly as they were left.
                Choice(
                    listOf("all" to "Все", "some" to "Выбранные", "none" to "Выключены"),
                    mode
                ) { mode = it }

                // The grid is composed only in "some" mode. In the other modes the dialog shows
                // just the picker.
                if (mode == "some") {
                    // The 16 choices form rows of 6, 6 and 4.
                    ReactionChoices.chunked(6).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top) {
                            row.forEach { e ->
                                val on = e in picked
                                // A tile's border turns transparent rather than being removed, and
                                // a click removes the emoji or appends it. Appending means the
                                // saved order is the initial set followed by emoji in the order
                                // they were picked.
                                Box(
                                    Modifier
                                        .size(40.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(C.field)
                                        .border(
                                            2.dp,
                                            if (on) C.accent else Color.Transparent,
                                            RoundedCornerShape(10.dp)
                                        )
                                        .clickable { if (on) picked.remove(e) else picked.add(e) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(e, fontSize = 20.sp)
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = C.card
    )
}

// ─── Ссылка на папку ─────────────────────────────────────────────────────────

/** Превью общей папки: пользователь отмечает, какие чаты добавить. Без folderLinkOpen ничего не показывает. */
@Composable
fun FolderLinkDialog(vm: AppViewModel) {
    // Returns before any remember call, so nothing is shown while no folder link is open.
    val open = vm.folderLinkOpen ?: return
    // The open value pairs the link token with its preview info. The token is passed back to
    // `addFolderLink`, and it is also the key of the selection below.
    val (token, info) = open
    // Keyed on token, so opening a different folder link resets the selection to all its chats.
    // Everything starts checked.
    val picked = remember(token) { mutableStateListOf<Int>().apply { addAll(info.chats.map { it.id }) } }

    // Dismissing and cancelling both clear `vm.folderLinkOpen`, and the early return then removes
    // the dialog on the next composition. The confirm handler in this code does not clear it; with
    // an empty selection it only shows a toast.
    AlertDialog(
        onDismissRequest = { vm.folderLinkOpen = null },
        confirmButton = {
            TextButton(onClick = {
                if (picked.isEmpty()) { vm.toast("Ничего не выбрано"); return@TextButton }
                vm.addFolderLink(token, picked.toList())
            }) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = { vm.folderLinkOpen = null }) { Text("Отмена") } },
        title = {
            Text(
                "${if (info.emoji.isNotBlank()) info.emoji + " " else ""}Папка «${info.title}»",
                color = C.text
            )
        },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text(
                    "${info.owner} делится папкой. Отметьте, что добавить:",
                    color = C.muted, fontSize = 13.sp
                )
                Spacer(Modifier.height(6.dp))
                // Chats the user already belongs to are listed, preselected and sent just like the
                // others. Only the note on their second line sets them apart.
                info.chats.forEach { ch ->
                    val on = ch.id in picked
                    // Both the row click and the checkbox change the same `picked` list, so
                    // tapping anywhere on the row and tapping the box behave alike.
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            if (on) picked.remove(ch.id) else picked.add(ch.id)
                        }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A User is built from the chat only to reuse Avatar. A null title becomes
                        // "".
                        Avatar(User(id = ch.id, name = ch.title ?: "", avatar = ch.avatar), 40.dp, false)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(ch.title ?: "", color = C.text, fontSize = 15.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Channels count subscribers and other kinds count members.
                            val kind = if (ch.kind == "channel") subscribersWord(ch.membersCount)
                                       else membersWord(ch.membersCount)
                            // Membership takes precedence over the approval note.
                            val note = when {
                                ch.isMember -> " · вы уже здесь"
                                ch.approval -> " · по заявке"
                                else -> ""
                            }
                            // The count phrase comes from `subscribersWord` or `membersWord`, and
                            // the note follows it directly. For example, a channel that needs
                            // approval shows its subscriber phrase followed by " · по заявке".
                            Text(kind + note, color = C.muted, fontSize = 12.sp)
                        }
                        // This uses the checked value reported by the checkbox rather than the
                        // `on` captured during composition.
                        Checkbox(checked = on, onCheckedChange = {
                            if (it) picked.add(ch.id) else picked.remove(ch.id)
                        })
                    }
                }
            }
        },
        containerColor = C.card
    )
}
