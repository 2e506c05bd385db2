/*
 * Settings area: SettingsScreen picks a page from vm.settingsPage and shows the root list when it
 * is null. Most pages use SettingsPageFrame, whose default back action clears vm.settingsPage.
 * Pages read and write state in AppViewModel, AppSettings and ChatLook. Dialog flags live in
 * remember, so they vanish when the page leaves composition. Edit forms copy loaded values into
 * local state keyed by an id or value, and send them only on save. The file also holds the
 * emoji-status, colour and QR dialogs and the ZXing bitmap helper.
 */
package ru.velbevan.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.BusinessCfg
import ru.velbevan.app.ChatFolder

import ru.velbevan.app.QuickReplyItem
import ru.velbevan.app.R
import ru.velbevan.app.SettingsPage
import ru.velbevan.app.Traffic
import ru.velbevan.app.User

// ── Настройки: корневой список и страницы по vm.settingsPage ─────────────────

@Composable
fun SettingsScreen(vm: AppViewModel) {
    // Covers every SettingsPage plus null. Language is not a page of its own: it draws the root
    // list with a dialog on top, whose dismissal sets the page back to null.
    when (vm.settingsPage) {
        null -> SettingsRoot(vm)
        SettingsPage.Edit -> EditProfilePage(vm)
        SettingsPage.Privacy -> PrivacyPage(vm)
        SettingsPage.Appearance -> AppearancePage(vm)
        SettingsPage.Devices -> DevicesPage(vm)
        SettingsPage.Notifications -> NotificationsPage(vm)
        SettingsPage.Data -> DataPage(vm)
        SettingsPage.Language -> { SettingsRoot(vm); LanguageDialog { vm.settingsPage = null } }
        SettingsPage.Help -> HelpPage(vm)
        // About is wrapped in SettingsPageFrame here, so back and scrolling behave as on other
        // pages.
        SettingsPage.About -> SettingsPageFrame(vm, "О приложении") { CardBox { with(AboutPageContent(vm)) { Content() } } }
        SettingsPage.Folders -> FoldersPage(vm)
        // Bots registers its own BackHandler that returns to the root before drawing BotsPage.
        SettingsPage.Bots -> { BackHandler { vm.settingsPage = null }; BotsPage(vm) }
        SettingsPage.Power -> PowerPage(vm)
        SettingsPage.Quick -> QuickRepliesPage(vm)
        SettingsPage.Business -> BusinessPage(vm)
    }
}

/** Каркас страницы настроек: шапка с «назад» и прокручиваемые карточки. */
@Composable
internal fun SettingsPageFrame(
    vm: AppViewModel,
    title: String,
    right: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit)? = null,
    onBack: () -> Unit = { vm.settingsPage = null },
    content: @Composable ColumnScope.() -> Unit,
) {
    // Registered before anything else so system back runs onBack. FolderEditor passes its own
    // onBack so back leaves only the sub-editor, not the whole page.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar(title, onBack = onBack, color = C.screen, right = right)
        // The whole page scrolls as one plain column, with the navSpace spacer at the end so the
        // last card can scroll clear of the bottom.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            content()
            Spacer(Modifier.height(navSpace))
        }
    }
}

@Composable
private fun SettingsRoot(vm: AppViewModel) {
    val me = vm.me
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(C.screen)) {
        TopBar("Настройки", color = C.screen)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            CardBox { SettingsProfileContent(vm, me) }
            CardBox { AccountListContent(vm) }
            CardBox { SettingsProfileRows(me, vm) }
            CardBox { SettingsListContent(vm) }
            CardBox { with(SettingsColumnContent(vm)) { invoke() } }
            // The admin row appears only when me is loaded and isAdmin is true.
            if (me?.isAdmin == true) CardBox { SettingsAdminRow(vm) }
            CardBox { SettingsHelpRows(vm, context) }
            CardBox { LogoutRowContent(vm) }
            Spacer(Modifier.height(navSpace))
        }
    }
    // The admin-link dialog is driven by vm.adminLink. close clears it and is passed to the
    // dismissal and to all three parts, which removes the dialog.
    vm.adminLink?.let { link ->
        val close = { vm.adminLink = null }
        AlertDialog(
            onDismissRequest = close,
            containerColor = C.card,
            title = { Text("Вход в админку", color = C.text) },
            text = { AdminLinkDialogContent(link, context, close).Content() },
            confirmButton = { AdminLinkOpenButton(context, link, close).Content() },
            dismissButton = { AdminLinkCloseButton(close).Content() },
        )
    }
}

// ── Мой профиль: изменить ────────────────────────────────────────────────────

@Composable
private fun EditProfilePage(vm: AppViewModel) {
    val me = vm.me
    val context = LocalContext.current
    // The fields are remembered per me?.id, so edits survive recomposition and a change of user
    // reloads them from the new profile. Values that arrive later for the same id do not overwrite
    // what was typed.
    val name = remember(me?.id) { mutableStateOf(me?.name.orEmpty()) }
    val username = remember(me?.id) { mutableStateOf(me?.username.orEmpty()) }
    val bio = remember(me?.id) { mutableStateOf(me?.bio.orEmpty()) }
    val birthday = remember(me?.id) { mutableStateOf(me?.birthday.orEmpty()) }
    SettingsPageFrame(vm, "Изменить профиль", right = {
        Text(
            "Готово", color = if (vm.busy) C.muted else C.accentText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !vm.busy) {
                // Name and bio are trimmed before saving, while username and birthday go as typed.
                // While vm.busy, the button is greyed and ignores clicks.
                vm.saveProfileAll(name.value.trim(), username.value, bio.value.trim(), birthday.value)
            }.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }) {
        CardBox {
            // Input is cut to 64 characters as it is typed, so longer pasted text is truncated
            // rather than rejected.
            CellField("Имя", name.value, { name.value = it.take(64) }, "Иван Петров")
        }
        CardTitle("Имя пользователя")
        CardBox { EditProfileUsernameField(username) }
        CardNote("По @имени вас смогут найти и написать, не зная номера.")
        CardTitle("О себе")
        // About text is cut to 140 characters as typed.
        CardBox { CellField("Пару слов о себе", bio.value, { bio.value = it.take(140) }, "Например: дизайнер из Казани") }
        CardTitle("День рождения")
        CardBox { EditProfileBirthdayRow(birthday, context) }
        ErrorText(vm.error)
    }
}

// ── Конфиденциальность ───────────────────────────────────────────────────────

private val privacyExKeys = listOf(
    "phone" to "Номер телефона", "last_seen" to "Время захода", "photo" to "Фото профиля",
    "bio" to "«О себе» и день рождения", "calls" to "Звонки", "groups" to "Добавлять в группы",
    "forwards" to "Ссылка в пересланных",
)

@Composable
private fun PrivacyPage(vm: AppViewModel) {
    val me = vm.me
    // The two flags are handed to PrivacyRowsContent, whose rows open the password and
    // blocked-users dialogs drawn at the end of this function.
    val showPassword = remember { mutableStateOf(false) }
    val showBlocked = remember { mutableStateOf(false) }
    // Key and title of the exception being edited. A non-null value opens PrivacyExDialog, and its
    // close callback resets it.
    var exKey by remember { mutableStateOf<Pair<String, String>?>(null) }
    SettingsPageFrame(vm, "Конфиденциальность") {
        CardBox { PrivacyRowsContent(me, vm, showPassword, showBlocked)(this) }
        CardTitle("Кто видит")
        CardBox(content = PrivacyVisibilityRows(me, vm))
        CardTitle("Исключения")
        CardBox {
            // Dividers go only between rows, hence i > 0. A tap stores the row's key and title
            // pair.
            privacyExKeys.forEachIndexed { i, (key, title) ->
                if (i > 0) RowDivider(16.dp)
                SettingsRow(title, value = "›") { exKey = key to title }
            }
        }
        CardNote("Всегда или никогда — для отдельных людей, поверх общих правил.")
        CardBox {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Находить меня по номеру", color = C.text, fontSize = 16.sp)
                    Text("Если выключить, вас не найдут по номеру телефона", color = C.muted, fontSize = 13.sp)
                }
                // PrivacyDiscoverableSwitch returns a composable lambda, which is invoked in place
                // inside the row.
                PrivacyDiscoverableSwitch(me, vm)()
            }
        }
        CardTitle("Удалить аккаунт автоматически")
        CardBox(content = PrivacySelfDestructOptions(me, vm))
        CardBox(content = PrivacyExportRow(vm))
        CardBox {
            SettingsRow("Удалить аккаунт", R.drawable.ic_delete_forever, IconColors.Red, color = C.danger) { vm.requestDeleteAccount() }
        }
    }
    // Closing the password dialog also clears vm.error, so its message does not linger.
    if (showPassword.value) CloudPasswordDialog(vm) { showPassword.value = false; vm.error = null }
    if (showBlocked.value) BlockedDialog(vm) { showBlocked.value = false }
    exKey?.let { (key, title) -> PrivacyExDialog(vm, key, title) { exKey = null } }
    // The delete-account dialog is shown whenever vm.deleteAccountSentTo is set, independent of
    // the other dialog flags.
    if (vm.deleteAccountSentTo != null) DeleteAccountDialog(vm)
}

@Composable
private fun BlockedDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text("Заблокированные", color = C.text) },
        text = {
            val list = vm.blocked
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // vm.blocked is null while loading and empty when nobody is blocked. Each listed
                // user can be unblocked with vm.setBlocked(id, false).
                when {
                    list == null -> Text("Загрузка…", color = C.muted)
                    list.isEmpty() -> Text("Никого нет", color = C.muted)
                    else -> list.forEach { u ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(u, 36.dp, false)
                            Spacer(Modifier.width(10.dp))
                            Text(vm.displayName(u), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
                            LinkButton("Разблокировать") { vm.setBlocked(u.id, false) }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/** Облачный пароль: задать, сменить или отключить. */
@Composable
private fun CloudPasswordDialog(vm: AppViewModel, onClose: () -> Unit) {
    // has decides whether the current password is required. Setting a first password needs none;
    // changing or removing one needs it.
    val has = vm.me?.hasPassword == true
    val currentState = remember { mutableStateOf("") }
    val removingState = remember { mutableStateOf(false) }
    val pwState = remember { mutableStateOf("") }
    val pw2State = remember { mutableStateOf("") }
    val hintState = remember { mutableStateOf(vm.me?.passwordHint.orEmpty()) }
    // When removing, Save needs only the current password. Otherwise the new password needs at
    // least 6 characters, both copies must match, and the current one is required when has is
    // true. For example, has=true with pw=pw2='secret' and an empty current field leaves the
    // button disabled.
    val match = pwState.value == pw2State.value
    // On save, the current password is sent only when one exists, and a blank hint is sent as
    // null. The dialog closes through onClose, which the vm calls.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = C.card,
        title = { CloudPasswordDialogTitle(has, removingState).Content() },
        text = {
            Column {
                // The reset notice shows only when passwordResetAt is present and Fmt.parse
                // accepts it. Its button lets the user cancel the pending reset.
                vm.me?.passwordResetAt?.let(Fmt::parse)?.let { at ->
                    Text("Запрошен сброс пароля: он будет снят ${Fmt.dayLabel(at)}.", color = C.muted, fontSize = 13.sp)
                    TextButton(onClick = { vm.cancelPasswordReset() }) { Text("Отменить сброс", color = C.accentText) }
                }
                CloudPasswordDialogBody(has, match, vm, currentState, removingState, pwState, pw2State, hintState).Content()
            }
        },
        confirmButton = {
            val ok = if (removingState.value) currentState.value.isNotEmpty()
            else pwState.value.length >= 6 && match && (!has || currentState.value.isNotEmpty())
            TextButton(enabled = ok && !vm.busy, onClick = {
                if (removingState.value) vm.removeCloudPassword(currentState.value, onClose)
                else vm.setCloudPassword(currentState.value.takeIf { has }, pwState.value, hintState.value.ifBlank { null }, onClose)
            }) { Text(if (removingState.value) "Отключить" else "Сохранить", color = if (removingState.value) C.danger else C.accentText) }
        },
        dismissButton = { CloudPasswordDialogCloseButton(onClose).Content() },
    )
}

/** Удаление аккаунта: код из письма и подтверждение. */
@Composable
private fun DeleteAccountDialog(vm: AppViewModel) {
    val codeState = remember { mutableStateOf("") }
    // Dismissing the dialog from outside calls vm.cancelDeleteAccount, the same as the Cancel
    // button.
    AlertDialog(
        onDismissRequest = { vm.cancelDeleteAccount() },
        containerColor = C.card,
        title = { Text("Удалить аккаунт?", color = C.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The address is concatenated as it is. This dialog is shown only while
                // vm.deleteAccountSentTo is non-null.
                Text("Все чаты, контакты и файлы будут удалены без возврата. Мы отправили код на " +
                    vm.deleteAccountSentTo + ".", color = C.muted, fontSize = 14.sp)
                // Non-digits are dropped and the code is cut to 8 characters as typed. For
                // example, pasting '12-34 56' yields '123456'.
                Field(codeState.value, { codeState.value = it.filter { c -> c.isDigit() }.take(8) }, "Код из письма",
                    keyboardType = KeyboardType.Number)
                vm.error?.let { Text(it, color = C.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            // The lambda reads codeState.value when clicked, not when remembered, so the latest typed
            // code is sent.
            val deleteAccountConfirm: () -> Unit = remember(vm, codeState) { { vm.confirmDeleteAccount(codeState.value) } }
            TextButton(
                enabled = !vm.busy,
                onClick = deleteAccountConfirm,
            ) { Text("Удалить навсегда", color = C.danger) }
        },
        dismissButton = {
            // Unlike the confirm button, cancel stays enabled while vm.busy is true.
            val deleteAccountCancel: () -> Unit = remember(vm) { { vm.cancelDeleteAccount() } }
            TextButton(onClick = deleteAccountCancel) { Text("Отмена") }
        },
    )
}

// ── Уведомления ──────────────────────────────────────────────────────────────

private fun chatTypeOf(c: ru.velbevan.app.Chat) = when {
    // Channel is checked before group, so a chat flagged as both counts as a channel. These
    // strings are the type keys that NotificationsRows passes back and that exceptionsOf stores.
    c.isChannel -> "channel"
    c.isGroup -> "group"
    else -> "private"
}

@Composable
private fun NotificationsPage(vm: AppViewModel) {
    // Особые настройки — чаты с выключенным звуком.
    val customIds = vm.chats.values.filter { it.muted }.map { it.id }.toSet()
    // Chat type whose exception list is open. An empty string means no dialog.
    val exceptionsOf = remember { mutableStateOf("") }
    val askReset = remember { mutableStateOf(false) }
    var askRepeat by remember { mutableStateOf(false) }
    // Only RESULT_OK is applied. The picked uri goes to AppSettings.changeCallRingtone as a
    // string, or as null when the picker returned none.
    val ringPick = androidx.activity.compose.rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { r ->
        @Suppress("DEPRECATION")
        if (r.resultCode == android.app.Activity.RESULT_OK) AppSettings.changeCallRingtone(r.data?.getParcelableExtra<android.net.Uri>(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString())
    }
    SettingsPageFrame(vm, "Уведомления и звуки") {
        CardTitle("Уведомления из чатов")
        CardBox {
            // The summary counts muted chats of the given type. For example, on=true with two
            // muted groups gives 'Включены, исключений: 2', and with none just 'Включены'.
            NotificationsRows(vm.me, vm, customIds, exceptionsOf) { model, ids, on, type ->
                val n = ids.count { id -> model.chats[id]?.let { chatTypeOf(it) } == type }
                (if (on) "Включены" else "Выключены") + if (n > 0) ", исключений: $n" else ""
            }
        }
        CardTitle("В приложении")
        CardBox { InAppSettingsRows() }
        CardTitle("Счётчик на иконке")
        CardBox { BadgeSettingsRows() }
        CardBox {
            SettingsRow("Повтор уведомлений", value = AppSettings.repeatLabel()) { askRepeat = true }
        }
        CardTitle("Звонки")
        CardBox {
            // The row reads 'По умолчанию' while no custom ringtone uri is stored.
            SettingsRow("Рингтон", value = if (AppSettings.callRingtone == null) "По умолчанию" else "Свой") {
                // The picker opens with the stored uri preselected. runCatching drops the failure
                // if no activity handles the picker intent.
                runCatching { ringPick.launch(android.content.Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_RINGTONE)
                    .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AppSettings.callRingtone?.let(android.net.Uri::parse))) }
            }
            RowDivider(16.dp)
            // Any stored value other than 'off' shows as on, and switching on writes 'default'.
            SwitchRow("Вибрация", null, AppSettings.callVibrate != "off") { AppSettings.changeCallVibrate(if (it) "default" else "off") }
        }
        CardBox { ResetNotificationsRow(askReset) }
    }
    // Lists the muted chats of the selected type, built from the same customIds set as the
    // summaries above.
    if (exceptionsOf.value.isNotEmpty()) {
        val type = exceptionsOf.value
        val list = vm.chats.values.filter { it.id in customIds && chatTypeOf(it) == type }
        AlertDialog(
            onDismissRequest = { exceptionsOf.value = "" },
            containerColor = C.card,
            title = { Text("Исключения", color = C.text) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (list.isEmpty()) Text("Особых настроек нет", color = C.muted)
                    list.forEach { ch ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(vm.chatFace(ch), 36.dp, false)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(vm.chatTitle(ch), color = C.text, fontSize = 15.sp)
                                Text("Без звука", color = C.muted, fontSize = 13.sp)
                            }
                            // Every listed chat is muted, so toggling its mute is the 'Включить'
                            // action.
                            LinkButton("Включить") { vm.toggleMute(ch.id) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { exceptionsOf.value = "" }) { Text("Закрыть") } },
        )
    }
    if (askRepeat) {
        AlertDialog(
            onDismissRequest = { askRepeat = false },
            containerColor = C.card,
            title = { Text("Повтор уведомлений", color = C.text) },
            text = {
                Column {
                    // Repeat choices in minutes. AppSettings.repeatLabel gives each one its label,
                    // and picking one closes the dialog at once.
                    listOf(0, 5, 10, 30, 60, 120, 240).forEach { min ->
                        Row(Modifier.fillMaxWidth().clickable { AppSettings.setRepeat(min); askRepeat = false }.padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Radio(AppSettings.repeatMinutes == min)
                            Spacer(Modifier.width(18.dp))
                            Text(AppSettings.repeatLabel(min), fontSize = 16.sp, color = C.text)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { askRepeat = false }) { Text("Отмена") } },
        )
    }
    // Reset asks for confirmation first, then closes and calls vm.resetNotifyExceptions.
    if (askReset.value) {
        AlertDialog(
            onDismissRequest = { askReset.value = false },
            containerColor = C.card,
            title = { Text("Сбросить настройки уведомлений?", color = C.text) },
            text = { Text("Особые настройки для всех контактов, групп и каналов будут удалены.", color = C.muted) },
            confirmButton = {
                TextButton(onClick = { askReset.value = false; vm.resetNotifyExceptions() }) { Text("Сбросить", color = C.danger) }
            },
            dismissButton = { TextButton(onClick = { askReset.value = false }) { Text("Отмена") } },
        )
    }
}

// ── Данные и память ──────────────────────────────────────────────────────────

@Composable
private fun DataPage(vm: AppViewModel) {
    val context = LocalContext.current
    // Name of the open dialog: an auto-download kind, 'storage' or 'traffic'. An empty string
    // closes it.
    val dialog = remember { mutableStateOf("") }
    // Incrementing reload restarts the produceState below, so the usage figures are read again
    // after the cache is cleared.
    var reload by remember { mutableStateOf(0) }
    // usage stays null until DataUsageLoader finishes, and also when it throws, because
    // runCatching turns the error into null.
    val usage by produceState<Map<String, Long>?>(null, reload) { value = runCatching { DataUsageLoader(context)(this) }.getOrNull() }
    SettingsPageFrame(vm, "Данные и память") {
        // Total is the sum of all usage entries, or null while they are not loaded.
        CardBox { DataPageRows(usage?.values?.sum(), dialog) }
        CardNote("Медиа хранятся на сервере — из кэша их можно удалить, они загрузятся снова.")
        CardTitle("Автозагрузка медиа")
        CardBox {
            // Each kind's row shows its summary only when auto-download is on for that kind. A
            // divider follows every row, including the last, before the reset row.
            autoKinds.forEach { (kind, title) ->
                val (dl, on) = autoOf(kind)
                SettingsRow(title, subtitle = if (on) dl.summary() else "Выключена") { dialog.value = kind }
                RowDivider(16.dp)
            }
            SettingsRow("Сбросить настройки автозагрузки", color = C.danger) { AppSettings.resetAuto() }
        }
        CardTitle("Сохранять в галерею")
        CardBox {
            // Each switch passes a single named argument to AppSettings.setGallery and leaves the
            // other arguments out.
            SwitchRow("Личные чаты", null, AppSettings.saveGalleryPrivate) { AppSettings.setGallery(b = it) }
            RowDivider(16.dp)
            SwitchRow("Группы", null, AppSettings.saveGalleryGroups) { AppSettings.setGallery(groups = it) }
            RowDivider(16.dp)
            SwitchRow("Каналы", null, AppSettings.saveGalleryChannels) { AppSettings.setGallery(channels = it) }
        }
        CardBox {
            SwitchRow("Потоковое видео", "Видео играет, пока загружается", AppSettings.streaming) { AppSettings.changeStreaming(it) }
        }
        CardTitle("Экономия трафика в звонках")
        CardBox {
            callSavers.forEachIndexed { i, (v, label) ->
                if (i > 0) RowDivider(56.dp)
                Row(Modifier.fillMaxWidth().clickable { AppSettings.changeCallSaver(v) }.padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Radio(AppSettings.callSaver == v)
                    Spacer(Modifier.width(18.dp))
                    Text(label, fontSize = 16.sp, color = C.text)
                }
            }
        }
        CardBox { SettingsRow("Удалить все черновики", color = C.danger) { vm.deleteAllDrafts() } }
    }
    // Only the known dialog names open something; any other value draws nothing.
    when (dialog.value) {
        "mobile", "wifi", "roaming" -> {
            val kind = dialog.value
            val (dl, on) = autoOf(kind)
            // Size steps cycle: the next SIZES entry above the current value in list order, or the
            // first entry after the largest. For example, if SIZES were 1, 10 and 50, then 10 goes
            // to 50 and 50 wraps to 1.
            val next = { mb: Int -> ru.velbevan.app.AutoDl.SIZES.firstOrNull { it > mb } ?: ru.velbevan.app.AutoDl.SIZES.first() }
            AlertDialog(
                onDismissRequest = { dialog.value = "" },
                containerColor = C.card,
                title = { Text(autoKinds.first { it.first == kind }.second, color = C.text) },
                text = {
                    Column {
                        // The master switch writes only the on flag. Each other row writes a copy
                        // of the config with one field changed.
                        SwitchRow("Автозагрузка", null, on) { AppSettings.setAuto(kind, on = it) }
                        SwitchRow("Фото", null, dl.photo) { AppSettings.setAuto(kind, dl.copy(photo = it)) }
                        SwitchRow("Видео", null, dl.video) { AppSettings.setAuto(kind, dl.copy(video = it)) }
                        SettingsRow("Видео до", value = "${dl.videoMb} МБ") { AppSettings.setAuto(kind, dl.copy(videoMb = next(dl.videoMb))) }
                        SwitchRow("Файлы", null, dl.files) { AppSettings.setAuto(kind, dl.copy(files = it)) }
                        SettingsRow("Файлы до", value = "${dl.filesMb} МБ") { AppSettings.setAuto(kind, dl.copy(filesMb = next(dl.filesMb))) }
                    }
                },
                confirmButton = { TextButton(onClick = { dialog.value = "" }) { Text("Готово") } },
            )
        }
        "storage" -> AlertDialog(
            onDismissRequest = { dialog.value = "" },
            containerColor = C.card,
            title = { Text("Использование памяти", color = C.text) },
            text = {
                Column {
                    // Lists each usage entry with its size, and nothing while usage is null.
                    // Clearing deletes everything under cacheDir, then bumps reload so the sizes
                    // are measured again.
                    usage.orEmpty().forEach { (k, v) -> Text("$k: ${sizeLabel(v)}", color = C.text, fontSize = 15.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }; reload++; dialog.value = ""
                }) { Text("Очистить кэш", color = C.danger) }
            },
            dismissButton = { TextButton(onClick = { dialog.value = "" }) { Text("Закрыть") } },
        )
        "traffic" -> AlertDialog(
            onDismissRequest = { dialog.value = "" },
            containerColor = C.card,
            title = { Text("Использование трафика", color = C.text) },
            text = { Text("Всего: ${sizeLabel(Traffic.total())}", color = C.text) },
            confirmButton = { TextButton(onClick = { Traffic.reset(); dialog.value = "" }) { Text("Сбросить статистику") } },
            dismissButton = { TextButton(onClick = { dialog.value = "" }) { Text("Закрыть") } },
        )
    }
}

/**
 * Kind keys with their titles. The keys must match the branches of autoOf and the dialog switch.
 */
private val autoKinds = listOf("mobile" to "Через мобильную сеть", "wifi" to "Через Wi-Fi", "roaming" to "В роуминге")
/**
 * Call-saver values with their labels, in display order. The chosen value goes to
 * AppSettings.changeCallSaver.
 */
private val callSavers = listOf("never" to "Никогда", "roaming" to "В роуминге", "mobile" to "В мобильной сети", "always" to "Всегда")

/**
 * Returns a kind's config and its on flag. Any kind other than 'wifi' or 'roaming' falls back to
 * the mobile settings.
 */
private fun autoOf(kind: String) = when (kind) {
    "wifi" -> AppSettings.autoWifi to AppSettings.autoWifiOn
    "roaming" -> AppSettings.autoRoaming to AppSettings.autoRoamingOn
    else -> AppSettings.autoMobile to AppSettings.autoMobileOn
}

// ── Настройки чатов, энергосбережение ────────────────────────────────────────

private val swipeLabels = mapOf("pin" to "Закрепить", "mute" to "Без звука", "read" to "Прочитано", "archive" to "В архив")

@Composable
private fun AppearancePage(vm: AppViewModel) {
    val context = LocalContext.current
    SettingsPageFrame(vm, "Настройки чатов") {
        CardTitle("Тема")
        CardBox {
            // The selected row is the themeLabels key equal to vm.themeMode, and a tap stores that
            // key.
            themeLabels.entries.forEachIndexed { i, (mode, label) ->
                if (i > 0) RowDivider(56.dp)
                Row(
                    Modifier.fillMaxWidth().clickable { vm.themeMode = mode }.padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Radio(vm.themeMode == mode)
                    Spacer(Modifier.width(18.dp))
                    Text(label, fontSize = 16.sp, color = C.text)
                }
            }
        }
        // Night hours appear only in 'schedule' mode and are stored as minutes since midnight.
        if (vm.themeMode == "schedule") CardBox {
            // Formats minutes as HH:mm. For example, 1350 becomes 22:30.
            val hm = { m: Int -> "%02d:%02d".format(m / 60, m % 60) }
            // Opens a 24-hour TimePickerDialog at the stored time and hands back h*60+mi. For
            // example, picking 7:05 gives 425.
            val pick = { m: Int, set: (Int) -> Unit -> android.app.TimePickerDialog(context, { _, h, mi -> set(h * 60 + mi) }, m / 60, m % 60, true).show() }
            // Each picker changes one bound and passes the other to ChatLook.setNight unchanged.
            SettingsRow("Ночь с", value = hm(ChatLook.nightFrom)) { pick(ChatLook.nightFrom) { ChatLook.setNight(context, it, ChatLook.nightTo) } }
            RowDivider(16.dp)
            SettingsRow("Ночь до", value = hm(ChatLook.nightTo)) { pick(ChatLook.nightTo) { ChatLook.setNight(context, ChatLook.nightFrom, it) } }
        }
        CardTitle("Цвет")
        CardBox {
            accentThemes.forEachIndexed { i, a ->
                if (i > 0) RowDivider(56.dp)
                // The accent is stored as its index in accentThemes, so reordering that list
                // changes which colour a saved index means.
                LookRadio(a.title, ChatLook.theme == i) { ChatLook.setTheme(context, i) }
            }
        }
        CardTitle("Стиль")
        CardBox {
            uiStyles.forEachIndexed { i, (v, label) ->
                if (i > 0) RowDivider(56.dp)
                // Style is stored as the key from uiStyles, not as the label.
                LookRadio(label, ChatLook.uiStyle == v) { ChatLook.setUiStyle(context, v) }
            }
        }
        CardTitle("Обои")
        CardBox {
            // The Photo pattern is left out of this list, and the remaining patterns keep their
            // enum order.
            WallPattern.entries.filter { it != WallPattern.Photo }.forEachIndexed { i, p ->
                if (i > 0) RowDivider(56.dp)
                LookRadio(p.title, ChatLook.pattern == p) { ChatLook.setPattern(context, p) }
            }
            RowDivider(16.dp)
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each swatch shows its dark or light colour according to the current theme. A tap
                // stores the swatch's index, and the description numbers it from 1 for
                // accessibility.
                wallColors.forEachIndexed { i, (dark, light) ->
                    Spacer(Modifier.height(36.dp).width(36.dp).clip(CircleShape).background(if (C.isDark) dark else light)
                        .border(2.dp, if (ChatLook.wallColor == i) C.accent else C.hair, CircleShape)
                        .semantics { contentDescription = "Фон ${i + 1}" }.clickable { ChatLook.setWallColor(context, i) })
                }
            }
            RowDivider(16.dp)
            SwitchRow("Размытие обоев", null, ChatLook.wallBlur) { ChatLook.setWallBlur(context, it) }
        }
        CardTitle("Углы сообщений: ${ChatLook.corners}")
        CardBox {
            // Corner radius runs from 4 to 24 with 19 steps, giving 21 positions one unit apart.
            // The value is truncated to Int before it is stored.
            androidx.compose.material3.Slider(ChatLook.corners.toFloat(), { ChatLook.setCorners(context, it.toInt()) }, Modifier.padding(horizontal = 16.dp), valueRange = 4f..24f, steps = 19)
        }
        CardTitle("Размер текста: ${ChatLook.textSize.toInt()}")
        CardBox {
            // Text size runs from 12 to 24 with 11 steps, so it snaps to whole values. The title
            // shows the value truncated.
            androidx.compose.material3.Slider(ChatLook.textSize, { ChatLook.setTextSize(context, it) }, Modifier.padding(horizontal = 16.dp), valueRange = 12f..24f, steps = 11)
        }
        CardTitle("Свайп влево в списке чатов")
        CardBox {
            // The swipe action is stored as its key from swipeLabels.
            swipeLabels.entries.forEachIndexed { i, (key, label) ->
                if (i > 0) RowDivider(56.dp)
                Row(
                    Modifier.fillMaxWidth().clickable { ChatLook.setSwipe(context, key) }.padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Radio(ChatLook.swipe == key)
                    Spacer(Modifier.width(18.dp))
                    Text(label, fontSize = 16.sp, color = C.text)
                }
            }
        }
        CardBox {
            SwitchRow("Три строки в списке чатов", null, ChatLook.threeLines) { ChatLook.setThreeLines(context, it) }
            RowDivider(16.dp)
            SwitchRow("Большие эмодзи", "Одно эмодзи в сообщении — крупно", ChatLook.bigEmoji) { ChatLook.setBigEmoji(context, it) }
            RowDivider(16.dp)
            SwitchRow("Встроенный браузер", "Открывать ссылки внутри приложения", ChatLook.inAppBrowser) { ChatLook.setInAppBrowser(context, it) }
            RowDivider(16.dp)
            SwitchRow("Отправка по Enter", null, ChatLook.sendByEnter) { ChatLook.setSendByEnter(context, it) }
        }
    }
}

/**
 * Style keys stored by ChatLook.setUiStyle, paired with the labels shown.
 */
private val uiStyles = listOf("svoi" to "Свой", "max" to "Max", "telegram" to "Telegram")

/**
 * Radio row shared by the colour, style and wallpaper lists. The whole row is the click target.
 */
@Composable
private fun LookRadio(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Radio(selected)
        Spacer(Modifier.width(18.dp))
        Text(label, fontSize = 16.sp, color = C.text)
    }
}

@Composable
private fun PowerPage(vm: AppViewModel) {
    SettingsPageFrame(vm, "Энергосбережение") {
        CardBox {
            // The subtitle turns the level into a battery threshold of level×5%; for example, 4
            // reads as below 20%. Switching on sets level 2 and switching off sets 0. The slider
            // below snaps to whole levels from 0 to 10 with Math.round.
            SwitchRow("Режим энергосбережения", if (AppSettings.powerLevel == 10) "Включён всегда" else "Включается сам при заряде ниже ${AppSettings.powerLevel * 5}%",
                AppSettings.powerLevel > 0) { AppSettings.setPower(level = if (it) 2 else 0) }
            // Уровни setPower: 0 — выкл., 1…9 — ниже N×5% заряда, 10 — всегда.
            androidx.compose.material3.Slider(AppSettings.powerLevel.toFloat(), { AppSettings.setPower(level = Math.round(it)) }, Modifier.padding(horizontal = 16.dp), valueRange = 0f..10f, steps = 9)
        }
        CardTitle("Ресурсоёмкие процессы")
        CardBox {
            // Each toggle passes one named flag to AppSettings.setPower.
            SwitchRow("Анимации в чатах", null, AppSettings.psChatAnim) { AppSettings.setPower(chat = it) }
            RowDivider(16.dp)
            SwitchRow("Анимации в звонках", null, AppSettings.psCallAnim) { AppSettings.setPower(call = it) }
            RowDivider(16.dp)
            SwitchRow("Автовоспроизведение видео", null, AppSettings.psAutoplay) { AppSettings.setPower(autoplay = it) }
            RowDivider(16.dp)
            SwitchRow("Плавные переходы", null, AppSettings.psSmooth) { AppSettings.setPower(smooth = it) }
            RowDivider(16.dp)
            SwitchRow("Анимированные стикеры и эмодзи", null, AppSettings.psStickers) { AppSettings.setPower(stickers = it) }
        }
    }
}

// ── Устройства ───────────────────────────────────────────────────────────────

@Composable
private fun DevicesPage(vm: AppViewModel) {
    SettingsPageFrame(vm, "Устройства") {
        // Opens the QR scanner by setting vm.qrScanOpen.
        CardBox { SettingsRow("Подключить устройство", R.drawable.ic_qr, IconColors.Blue) { vm.qrScanOpen = true } }
        CardNote("Отсканируйте QR-код с экрана входа веб-версии или приложения на компьютере.")
        // vm.sessions is null while loading.
        val list = vm.sessions
        if (list == null) CardNote("Загрузка…")
        else {
            // The current session is shown alone, with an empty click action. A blank device name
            // falls back to the platform.
            list.filter { it.current }.forEach { s ->
                CardTitle("Это устройство")
                CardBox { SettingsRow(s.device.ifBlank { s.platform }, R.drawable.ic_devices, IconColors.Blue, subtitle = s.platform) {} }
            }
            // The end-all row and the session list appear only when at least one other session
            // exists.
            if (list.any { !it.current }) {
                CardBox { SettingsRow("Завершить все другие сеансы", color = C.danger) { vm.endOtherSessions() } }
                CardTitle("Активные сеансы")
                CardBox {
                    list.filter { !it.current }.forEachIndexed { i, s ->
                        if (i > 0) RowDivider(16.dp)
                        // The confirmation flag is keyed by s.id, so a different session landing
                        // in this position starts with its dialog closed.
                        var ask by remember(s.id) { mutableStateOf(false) }
                        SettingsRow(s.device.ifBlank { s.platform }, subtitle = s.platform + " · " + Fmt.whenLabel(s.lastActiveAt)) { ask = true }
                        // Ending a session asks first. Confirm closes the dialog and calls
                        // vm.endSession.
                        if (ask) AlertDialog(
                            onDismissRequest = { ask = false },
                            containerColor = C.card,
                            title = { Text("Завершить сеанс?", color = C.text) },
                            text = { Text(s.device.ifBlank { s.platform }, color = C.muted) },
                            confirmButton = { TextButton(onClick = { ask = false; vm.endSession(s.id) }) { Text("Завершить", color = C.danger) } },
                            dismissButton = { TextButton(onClick = { ask = false }) { Text("Отмена") } },
                        )
                    }
                }
            }
        }
    }
}

// ── Помощь ───────────────────────────────────────────────────────────────────

@Composable
private fun HelpPage(vm: AppViewModel) {
    val context = LocalContext.current
    // The support value is the second part of vm.api.health(). It is fetched once and stays null
    // while loading or after any failure.
    val support by produceState<String?>(null) { value = runCatching { vm.api.health().second }.getOrNull() }
    SettingsPageFrame(vm, "Помощь") {
        CardBox { HelpSupportRow(support, context, vm) }
        CardTitle("Документы")
        CardBox { HelpLegalRows(context) }
    }
}

// ── Папки ────────────────────────────────────────────────────────────────────

@Composable
private fun FoldersPage(vm: AppViewModel) {
    val editing = vm.editingFolder
    // An open editor replaces the list entirely, and the return also skips the load below.
    if (editing != null) { FolderEditor(vm, editing); return }
    // Failures are swallowed by runCatching. Because the early return above takes this effect out
    // of composition, the load runs again each time the editor closes.
    LaunchedEffect(Unit) { runCatching { vm.loadFolders() } }
    SettingsPageFrame(vm, "Папки с чатами") {
        CardBox {
            // A new folder starts as an empty-title ChatFolder. FolderEditor treats id 0 as not
            // yet saved.
            SettingsRow("Создать папку", R.drawable.ic_add, IconColors.Blue) { vm.editingFolder = ChatFolder(title = "") }
        }
        if (vm.folders.isNotEmpty()) {
            CardTitle("Мои папки")
            CardBox {
                vm.folders.forEachIndexed { i, f ->
                    if (i > 0) RowDivider(16.dp)
                    // Emoji and title are joined and trimmed, so a folder without emoji shows only
                    // its title. The arrows move the folder one place and are disabled at either
                    // end.
                    SettingsRow((f.emoji + " " + f.title).trim(), trailing = {
                        FolderMove("↑", i > 0) { vm.moveFolder(i, -1) }
                        FolderMove("↓", i < vm.folders.lastIndex) { vm.moveFolder(i, 1) }
                    }) { vm.editingFolder = f }
                }
            }
        }
        CardBox { SwitchRow("Теги папок", "Названия папок в списке чатов", AppSettings.folderTags) { AppSettings.changeFolderTags(it) } }
        CardNote("Папки показываются вкладками над списком чатов.")
    }
}

@Composable
private fun FolderEditor(vm: AppViewModel, start: ChatFolder) {
    val context = LocalContext.current
    // Working copy keyed by start.id. Edits stay local until FolderEditorSaveButton takes them
    // from f.
    val f = remember(start.id) { mutableStateOf(start) }
    // Saving needs a non-blank title.
    val canSave = f.value.title.isNotBlank()
    val picking = remember { mutableStateOf<Boolean?>(null) }  // true — добавить чаты, false — исключить
    // Back closes only the editor by clearing vm.editingFolder, which returns to the folder list.
    SettingsPageFrame(vm, if (start.id == 0) "Новая папка" else "Папка", onBack = { vm.editingFolder = null }, right = {
        with(FolderEditorSaveButton(canSave, vm, f)) { TopBar() }
    }) {
        CardBox {
            // The title is cut to 12 characters and the emoji field to 2 UTF-16 chars, so one
            // emoji can already fill it.
            CellField("Название", f.value.title, { f.value = f.value.copy(title = it.take(12)) }, "Работа")
            RowDivider(16.dp)
            CellField("Эмодзи", f.value.emoji, { f.value = f.value.copy(emoji = it.take(2)) }, "💼")
        }
        CardTitle("Типы чатов")
        CardBox {
            SwitchRow("Личные", null, f.value.incPrivate) { f.value = f.value.copy(incPrivate = it) }
            RowDivider(16.dp)
            SwitchRow("Группы", null, f.value.incGroups) { f.value = f.value.copy(incGroups = it) }
            RowDivider(16.dp)
            SwitchRow("Каналы", null, f.value.incChannels) { f.value = f.value.copy(incChannels = it) }
            RowDivider(16.dp)
            // The count is shown only when at least one chat is chosen.
            SettingsRow("Добавить чаты", value = f.value.include.size.takeIf { it > 0 }?.toString()) { picking.value = true }
        }
        CardTitle("Исключить")
        CardBox {
            SwitchRow("Без звука", null, f.value.excludeMuted) { f.value = f.value.copy(excludeMuted = it) }
            RowDivider(16.dp)
            SwitchRow("Прочитанные", null, f.value.excludeRead) { f.value = f.value.copy(excludeRead = it) }
            RowDivider(16.dp)
            SettingsRow("Исключить чаты", value = f.value.exclude.size.takeIf { it > 0 }?.toString()) { picking.value = false }
        }
        // Share and delete are offered only for saved folders, whose id is not 0.
        if (start.id != 0) {
            CardBox {
                SettingsRow("Поделиться папкой", R.drawable.ic_send, IconColors.Green) {
                    // The url that vm.shareFolder passes back is shared through the system
                    // chooser.
                    vm.shareFolder(start.id) { s -> shareText(context, s.url) }
                }
            }
            CardBox { SettingsRow("Удалить папку", color = C.danger) { vm.deleteFolder(start) } }
        }
    }
    // One picker serves both lists: inc selects include or exclude. Each tap toggles the chat's
    // membership and writes back a copy of the folder.
    picking.value?.let { inc ->
        val ids = if (inc) f.value.include else f.value.exclude
        AlertDialog(
            onDismissRequest = { picking.value = null },
            containerColor = C.card,
            title = { Text(if (inc) "Добавить чаты" else "Исключить чаты", color = C.text) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // ids is read when the dialog composes. Writing f triggers a recomposition,
                    // which reads fresh ids and radio states.
                    vm.sortedChats().forEach { ch ->
                        val on = ch.id in ids
                        Row(Modifier.fillMaxWidth().clickable {
                            val next = if (on) ids - ch.id else ids + ch.id
                            f.value = if (inc) f.value.copy(include = next) else f.value.copy(exclude = next)
                        }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(vm.chatFace(ch), 36.dp, false)
                            Spacer(Modifier.width(10.dp))
                            Text(vm.chatTitle(ch), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
                            Radio(on)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking.value = null }) { Text("Закрыть") } },
        )
    }
}

/**
 * Arrow button; a disabled arrow is dimmed and ignores clicks.
 */
@Composable
private fun FolderMove(arrow: String, enabled: Boolean, onClick: () -> Unit) {
    Text(arrow, Modifier.clip(CircleShape).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (enabled) C.accentText else C.muted.copy(alpha = 0.4f), fontSize = 18.sp)
}

/**
 * Sends plain text through the system chooser. runCatching drops the failure when the activity
 * cannot start.
 */
private fun shareText(context: Context, text: String) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text)
    runCatching { context.startActivity(android.content.Intent.createChooser(send, "Поделиться")) }
}

// ── Быстрые ответы ───────────────────────────────────────────────────────────

private val quickReplyButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Сохранить") }

@Composable
private fun QuickRepliesPage(vm: AppViewModel) {
    // Loads the replies each time the page enters composition.
    LaunchedEffect(Unit) { vm.loadQuickReplies() }
    var editing by remember { mutableStateOf<QuickReplyItem?>(null) }
    var creating by remember { mutableStateOf(false) }
    SettingsPageFrame(vm, "Быстрые ответы") {
        CardBox { SettingsRow("Новый ответ", R.drawable.ic_add, IconColors.Blue) { creating = true } }
        if (vm.quickReplies.isNotEmpty()) {
            CardBox {
                vm.quickReplies.forEachIndexed { i, q ->
                    if (i > 0) RowDivider(16.dp)
                    SettingsRow("/" + q.shortcut, subtitle = q.text) { editing = q }
                }
            }
        }
        CardNote("Наберите «/» и название в чате, чтобы вставить готовый текст.")
    }
    // One dialog serves both cases: editing == null means create.
    if (creating || editing != null) {
        val q = editing
        val close = { creating = false; editing = null }
        // The fields are keyed by q, so switching to another reply or to create reloads them.
        val sc = remember(q) { mutableStateOf(q?.shortcut.orEmpty()) }
        val tx = remember(q) { mutableStateOf(q?.text.orEmpty()) }
        AlertDialog(
            onDismissRequest = close,
            containerColor = C.card,
            title = { Text(if (q == null) "Новый ответ" else "Быстрый ответ", color = C.text) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The shortcut keeps only letters, digits and underscores, up to 32. For
                    // example, 'Hi there!' becomes 'Hithere'.
                    Field(sc.value, { v -> sc.value = v.filter { it.isLetterOrDigit() || it == '_' }.take(32) }, "Название", prefix = "/")
                    // Reply text is cut to 4096 characters.
                    Field(tx.value, { tx.value = it.take(4096) }, "Текст")
                }
            },
            confirmButton = {
                TextButton(
                  onClick = {
                    vm.saveQuickReply(q?.id, sc.value, tx.value) {
                      // The dialog closes inside the callback passed to vm.saveQuickReply, not
                      // right after the call.
                      close()
                    }
                  },
                  content = quickReplyButtonContent
                )
            },
            dismissButton = {
                if (q != null) TextButton(onClick = { vm.deleteQuickReply(q); close() }) { Text("Удалить", color = C.danger) }
                else TextButton(onClick = close) { Text("Отмена") }
            },
        )
    }
}

// ── Приветствие и «нет на месте» ─────────────────────────────────────────────

@Composable
private fun BusinessPage(vm: AppViewModel) {
    // Loads the config on entry. Until vm.business is set, the page shows only a loading note.
    LaunchedEffect(Unit) { vm.loadBusiness() }
    val cfg = vm.business
    SettingsPageFrame(vm, "Приветствие и «нет на месте»") {
        // The early return leaves the frame holding only the note.
        if (cfg == null) { CardNote("Загрузка…"); return@SettingsPageFrame }
        // Local copy keyed by the loaded config, so a new value from the vm replaces unsaved
        // edits.
        val b = remember(cfg) { mutableStateOf(cfg) }
        CardTitle("Приветствие")
        CardBox {
            // The subtitle shows greetingDays from the config. No control on this page changes it.
            SwitchRow("Приветствовать новых", "Ответ тем, кто пишет впервые или после ${b.value.greetingDays} дн.", b.value.greetingOn) { b.value = b.value.copy(greetingOn = it) }
            RowDivider(16.dp)
            CellField("Текст приветствия", b.value.greetingText, { b.value = b.value.copy(greetingText = it.take(1024)) }, "Здравствуйте! Отвечу в ближайшее время.")
        }
        CardTitle("Нет на месте")
        CardBox {
            SwitchRow("Отвечать, когда меня нет", "Вне часов работы ${b.value.workFrom}–${b.value.workTo}", b.value.awayOn) { b.value = b.value.copy(awayOn = it) }
            RowDivider(16.dp)
            CellField("Текст ответа", b.value.awayText, { b.value = b.value.copy(awayText = it.take(1024)) }, "Сейчас не на месте.")
            RowDivider(16.dp)
            // Work times are text cut to 5 characters, the length of the HH:MM hint.
            CellField("Начало работы", b.value.workFrom, { b.value = b.value.copy(workFrom = it.take(5)) }, "09:00")
            RowDivider(16.dp)
            CellField("Конец работы", b.value.workTo, { b.value = b.value.copy(workTo = it.take(5)) }, "18:00")
        }
        Spacer(Modifier.height(8.dp))
        // Sends the whole edited config at once; the button is disabled while vm.busy.
        PrimaryButton("Сохранить", !vm.busy) { vm.saveBusiness(b.value) }
    }
}

// ── Диалоги профиля: эмодзи-статус, цвет, QR ─────────────────────────────────

private val statusEmoji = listOf("😀", "😎", "🔥", "❤️", "🎉", "💼", "🏖️", "🤒", "🎮", "📚", "✈️", "🌙")
/**
 * Duration choices in hours, where 0 means no expiry and is sent to vm.setLook as null.
 */
private val statusHours = listOf(1 to "1 час", 8 to "8 часов", 24 to "сутки", 0 to "навсегда")

@Composable
fun StatusDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // The selected duration starts at 0, so a status picked without choosing a duration never
    // expires.
    var hours by remember { mutableStateOf(0) }
    // 'Убрать' is offered only while me has an emojiStatus.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text("Эмодзи-статус", color = C.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Twelve emoji laid out as two rows of six.
                statusEmoji.chunked(6).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping an emoji applies it with the current duration and closes the
                        // dialog.
                        row.forEach { e ->
                            Text(e, fontSize = 26.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable { vm.setLook(emoji = e, hours = hours.takeIf { it > 0 }); onDismiss() }.padding(4.dp))
                        }
                    }
                }
                Text("Срок", color = C.muted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    statusHours.forEach { (h, label) ->
                        LinkButton(label, color = if (h == hours) C.accentText else C.muted) { hours = h }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        dismissButton = {
            if (vm.me?.emojiStatus != null) TextButton(onClick = { vm.setLook(emoji = ""); onDismiss() }) { Text("Убрать", color = C.danger) }
        },
    )
}

@Composable
fun ColorDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text("Цвет профиля", color = C.text) },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each profileColors entry is a swatch. A tap stores its key through vm.setLook
                // and closes the dialog.
                profileColors.forEach { (key, color) ->
                    Spacer(Modifier.padding(2.dp).height(36.dp).width(36.dp).clip(RoundedCornerShape(18.dp))
                        .background(color).clickable { vm.setLook(color = key); onDismiss() })
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

@Composable
fun QrDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // No dialog without a username, because the link is built from it.
    val username = vm.me?.username ?: return
    val link = "${vm.api.baseUrl}/app/u/$username"
    // The 512-px bitmap is rebuilt only when the link changes, not on every recomposition.
    val bitmap = remember(link) { qrBitmap(link, 512) }
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text("@$username", color = C.text) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                androidx.compose.foundation.Image(bitmap.asImageBitmap(), null,
                    Modifier.width(220.dp).height(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.White))
                Spacer(Modifier.height(8.dp))
                Text(link, color = C.muted, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = { shareText(context, link); onDismiss() }) { Text("Поделиться") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/** QR-код ссылки (ZXing) — чёрные модули на белом. */
internal fun qrBitmap(text: String, size: Int): android.graphics.Bitmap {
    // QRCodeWriter returns a size×size BitMatrix whose get takes (x, y).
    val m = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size)
    // Pixel i maps to column i % size and row i / size, matching the row-major order Bitmap
    // expects. For example, with size 512, i = 1030 is x=6, y=2.
    val px = IntArray(size * size) { i -> if (m.get(i % size, i / size)) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    return android.graphics.Bitmap.createBitmap(px, size, size, android.graphics.Bitmap.Config.ARGB_8888)
}
