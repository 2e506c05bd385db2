/*
 * Builds the chat view for one chat and everything that hangs off it. ChatScreen feeds vm.messages
 * through chatItems into a reversed LazyColumn and renders each row with Bubble. It stacks the
 * header or search, the status bars and the input bar, and opens dialogs from local flags or
 * view-model fields. The text in the input lives in a local TextFieldValue keyed by chatId, and
 * send, edit, mention and emoji insertion all rewrite that one value. The small *Action functions
 * wrap view-model calls into callbacks for Bubble. chatScreenInputBar handles throttled typing
 * signals, @-mention detection and the emoji/GIF panel.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment
import ru.velbevan.app.Chat
import ru.velbevan.app.R
import ru.velbevan.app.UiMsg
import kotlin.math.roundToInt
import ru.velbevan.app.serverOrigin

/**
 * Split on single spaces, so every entry is one emoji string, and some of these take more than one
 * UTF-16 unit. EmojiGroups slices this list by the marker emoji 👍, ❤️ and 🔥, so those markers must
 * stay in it and in this order, or the takeWhile/dropWhile slices come out empty or overlap.
 */
private val EmojiList = ("😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 😎 🤩 🥳 😏 😒 😞 😔 😟 " +
    "😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 🥵 🥶 😱 😨 😰 🤗 🤔 🤭 🤫 😶 😐 😑 😬 🙄 😯 😴 🤤 😪 " +
    "🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕 🤑 🤠 😈 👻 💀 🤖 👍 👎 👌 ✌️ 🤞 🤝 🙏 👏 🙌 💪 👋 ❤️ 🧡 💛 💚 💙 💜 🖤 💔 " +
    "🔥 ✨ ⭐ 🎉 🎁 💯 ✅ ❌ ⚡ 🌹 🌸 🍀 🍕 🍺 ☕ 🎂 ⚽ 🏀 🎮 🎵 🚀 🏠 🐱 🐶").split(' ')

/** Группы панели эмодзи: тот же список по разделам. */
private val EmojiGroups = listOf(
    EmojiGroup("😀", "Смайлы", EmojiList.takeWhile { it != "👍" }),
    EmojiGroup("👍", "Жесты", EmojiList.dropWhile { it != "👍" }.takeWhile { it != "❤️" }),
    EmojiGroup("❤️", "Сердца", EmojiList.dropWhile { it != "❤️" }.takeWhile { it != "🔥" }),
    EmojiGroup("🔥", "Разное", EmojiList.dropWhile { it != "🔥" }),
)

/** Подписи под постом в канале: «N комментариев». */
private fun commentsLabel(n: Int): String = when {
    // Returns the Russian plural form for a count. Zero gets a call-to-action label instead of a
    // number.
    n == 0 -> "Прокомментировать"
    // The singular form applies to 1, 21 and 101, but not 11, whose remainder mod 100 is 11. The
    // 11 falls through to the last branch.
    n % 10 == 1 && n % 100 != 11 -> "$n комментарий"
    // The few-form applies to 2–4, 22–24 and so on, but 12–14 go to the last branch. For example
    // 22 → 22 % 10 = 2 and 22 % 100 = 22, so the middle form is used. Negative counts keep their
    // sign under %, so they always reach the last branch.
    n % 10 in 2..4 && n % 100 !in 12..14 -> "$n комментария"
    else -> "$n комментариев"
}

/**
 * Composes the whole chat for chatId. The input text, the media pickers and the dialog flags are
 * local state, and messages, selection and the rest of the chat state come from vm. The order of
 * the bars in the Column is their order on screen.
 */
@Composable
fun ChatScreen(vm: AppViewModel, chatId: Int) {
    // The chat can be null when it is not in vm.chats. Every use below guards with ?. or a null
    // check, and a null chat still gets the input bar (see the condition before the input).
    val chat = vm.chats[chatId]
    // Форум без выбранной темы показывает список тем.
    if (chat != null && chat.forum && vm.topicSel(chatId) == null) { TopicsScreen(vm, chat); return }
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val myId = vm.me?.id
    // Keyed by chatId, so switching chats rebuilds the field from that chat's draft, or from empty
    // text when there is none. The cursor starts at position 0.
    var value by remember(chatId) { mutableStateOf(TextFieldValue(chat?.draft?.text.orEmpty())) }
    // The dispose effect below keeps its first lambda. This holder lets it read the text as it is
    // at dispose time, not as it was when the effect started.
    val latestText = rememberUpdatedState(value.text)
    // Runs its dispose part when chatId changes or the screen leaves composition. It gets the
    // state holder rather than a string, so it sees the final typed text.
    DisposableEffect(chatId) { ChatScreenDraftDispose(vm, chatId, latestText) }
    // Правка: текст правимого сообщения попадает в поле ввода.
    LaunchedEffect(vm.editing) { vm.editing?.let { value = TextFieldValue(it.text, TextRange(it.text.length)) } }
    // Holds a key such as "v<id>" paired with a position. playOrViewAction sets it when a voice
    // message is tapped.
    val playing = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val viewing = remember { mutableStateOf<ru.velbevan.app.MediaAttachment?>(null) }
    // A non-null list opens DeleteDialog at the bottom of this function, and dismissing the dialog
    // sets it back to null.
    val deleting = remember { mutableStateOf<List<UiMsg>?>(null) }
    var attach by remember { mutableStateOf(false) }
    // null means no dialog. Otherwise the Boolean is passed to ClearChatDialog as its flag: the
    // header sends false for "clear history" and true for "delete chat".
    var clearAsk by remember { mutableStateOf<Boolean?>(null) }
    var importOpen by remember { mutableStateOf(false) }
    var wallOpen by remember { mutableStateOf(false) }
    var mention by remember { mutableStateOf<String?>(null) }
    var sendMenu by remember { mutableStateOf(false) }
    // A cancelled picker returns an empty list, which is ignored, so pickMedia only ever sees real
    // selections.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) vm.pickMedia(uris)
    }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) vm.pickMedia(uris)
    }
    // Снимок или видео камерой: файл в кэше, отдаётся через FileProvider.
    val camUri = remember { mutableStateOf<Uri?>(null) }
    // The capture contract only reports success. The file's location is the URI saved in camUri
    // before launch, so a failed or cancelled shot adds nothing.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) camUri.value?.let { vm.pickMedia(listOf(it)) } }
    // Works the same way for video: the result is read from camUri, which shoot set just before
    // launching.
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok -> if (ok) camUri.value?.let { vm.pickMedia(listOf(it)) } }
    // Creates the cache "media" folder if it is missing and names the file by the current
    // millisecond with a .mp4 or .jpg extension. It then turns the file into a content URI through
    // FileProvider, so the camera app can write to it. getUriForFile throws if the authority or
    // path does not match a provider declared for the app.
    val shoot = { video: Boolean ->
        val f = java.io.File(java.io.File(ctx.cacheDir, "media").apply { mkdirs() }, "cam_${System.currentTimeMillis()}." + if (video) "mp4" else "jpg")
        val u = androidx.core.content.FileProvider.getUriForFile(ctx, "ru.velbevan.app.files", f)
        camUri.value = u
        if (video) takeVideo.launch(u) else takePhoto.launch(u)
    }
    // The permission callback only learns whether permission was granted. This field remembers
    // whether photo or video was asked for, so the capture can resume after the grant.
    var camVideo by remember { mutableStateOf(false) }
    // If permission is granted, the capture goes ahead in the remembered mode. If refused, the
    // user only sees a toast.
    val camPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) shoot(camVideo) else vm.toast("Нет доступа к камере")
    }
    // Records the mode first, then asks for CAMERA only when it is not yet granted. An app that
    // already has it goes straight to shoot.
    val camera = { video: Boolean ->
        camVideo = video
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED) shoot(video)
        else camPermission.launch(android.Manifest.permission.CAMERA)
    }
    // Назад в режиме выбора снимает выбор, а не закрывает чат.
    if (vm.selecting) androidx.activity.compose.BackHandler { vm.toggleSelectMany(vm.selected.toList()) }
    // The list as held by the view model. Both the item builder and the failed-message bar read
    // it.
    val messages = vm.messages
    // The key is a fresh copy compared by list equality, so chatItems reruns whenever the contents
    // differ, not only when a different list object arrives.
    val items = remember(messages.toList()) { chatItems(messages) }
    // The same state drives older-message loading, jump-to-message and auto-scroll to the newest
    // message.
    val listState = rememberLazyListState()
    // Подгрузка старых сообщений, когда список докручен почти до верха.
    LaunchedEffect(listState) {
        // With reverseLayout, index 0 is the newest message at the bottom. The first visible index
        // plus the visible count approaching the total means the oldest loaded item is near the
        // top. For example, 40 + 8 out of 50 emits (48, 50). The collector decides from these
        // pairs when to load.
        snapshotFlow { (listState.firstVisibleItemIndex + listState.layoutInfo.visibleItemsInfo.size) to listState.layoutInfo.totalItemsCount }
            .collect(ChatScreenLoadOlderCollector(vm))
    }
    // Переход к сообщению (ответ, закреп, поиск) с подсветкой.
    LaunchedEffect(vm.highlightId, items.size) {
        // Nothing to do without a target id. The effect is also keyed on items.size, so if the
        // target is not loaded yet, the search runs again as more items arrive.
        val id = vm.highlightId ?: return@LaunchedEffect
        // Album members are merged into one item, so the id is also matched inside each item's
        // group. A hit on any album message scrolls to the whole album.
        val idx = items.indexOfFirst { it is ChatItem.Msg && (it.msg.id == id || it.group?.any { g -> g.id == id } == true) }
        // -1 means the message is not in the loaded items, and the list stays where it is.
        if (idx >= 0) listState.animateScrollToItem(idx)
    }
    // Asks for translations of loaded messages again whenever the target language, the feature set
    // or the message count changes.
    LaunchedEffect(chat?.translateTo, vm.features, messages.size) { vm.translateLoaded(chatId) }
    // Новое сообщение снизу — прокрутка к нему.
    LaunchedEffect(items.firstOrNull()?.key) { if (listState.firstVisibleItemIndex <= 2) listState.animateScrollToItem(0) }

    // Layers from bottom to top: the wallpaper, the chat column, and then CommentsScreen, which is
    // composed last and so draws over the chat.
    Box(Modifier.fillMaxSize()) {
        val th = chat?.theme
        // A photo wallpaper takes precedence. Otherwise the theme's pattern is drawn, falling back
        // to the global ChatLook.pattern.
        if (th?.image != null) ChatPhotoWall(th.image, th.dim, th.blur, Modifier.fillMaxSize())
        else ChatWallpaper(Modifier.fillMaxSize(), themePattern(th) ?: ChatLook.pattern, color = themeColor(th))
        Column(Modifier.fillMaxSize()) {
            // While search is open it replaces the header, so the header's menu is not reachable.
            if (vm.chatSearchOpen) ChatSearch(vm, chatId)
            else ChatHeader(vm, chatId, chat, onClear = { clearAsk = it }, onImport = { importOpen = true }, onWall = { wallOpen = true })
            MusicBar(vm)
            GroupCallBar(vm, chatId)
            if (chat?.forum == true) TopicBar(vm, chatId)
            PinnedBar(vm, chatId, chat)
            // chat cannot be null here, because a null chat makes the left side of the test 0.
            if ((chat?.scheduledCount ?: 0) > 0) ScheduledBar(vm, chatId, chat!!.scheduledCount)
            if (vm.selecting) SelectionBar(vm, messages)
            // Recomputed on every composition. The retry bar appears only while at least one
            // message carries the error flag, and it shows how many.
            val failed = messages.filter { it.error }
            if (failed.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().background(C.danger.copy(alpha = 0.15f)).clickable(onClick = RetryFailedAction(failed, vm)).padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text("Не отправлено: ${failed.size} · Повторить", color = C.danger, fontSize = 14.sp) }
            }
            // weight(1f) gives the list all the height left between the bars above and the input
            // below.
            Box(Modifier.weight(1f).fillMaxWidth()) {
            // reverseLayout puts index 0 at the bottom and starts the view there. This is why
            // chatItems returns the newest item first.
            LazyColumn(
                Modifier.fillMaxSize().testTag("chat_list"),
                state = listState, reverseLayout = true,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                // Keys come from ChatItem.key ("d…", "s…", "m…"), so rows keep their remembered
                // state when items are inserted. LazyColumn requires these keys to be unique
                // within the list.
                items(items.size, key = { items[it].key }) { i ->
                    ChatItemContent(items, myId, chat, vm, chatId, clipboard, ctx, playing, viewing, deleting).invoke(this, i)
                }
            }
            // К следующему непрочитанному упоминанию.
            if (vm.mentionQueue.isNotEmpty()) Box(
                Modifier.align(Alignment.BottomEnd).padding(12.dp).size(44.dp).clip(CircleShape).background(C.card)
                    .clickable { vm.jumpToNextMention(chatId) }.testTag("mention_jump"),
                contentAlignment = Alignment.Center,
            ) { Text("@", color = C.accentText, fontSize = 20.sp) }
            }
            // Hides the whole input block for channel subscribers who are not admins. Groups,
            // private chats and a null chat keep it.
            if (chat == null || !chat.isChannel || chat.isAdmin) {
                // Picking a bot command sends it at once and empties the field, whatever was
                // typed.
                BotCommandsSuggest(chat, value.text) { cmd -> vm.sendText(chatId, cmd); value = TextFieldValue("") }
                // A quick reply replaces the whole field and puts the cursor after it.
                QuickRepliesSuggest(vm, value.text) { t -> value = TextFieldValue(t, TextRange(t.length)) }
                if (vm.recordingVoice) Text("● Запись… нажмите 🎤 ещё раз, чтобы отправить", color = C.danger, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().background(C.bar).padding(horizontal = 14.dp, vertical = 6.dp))
                // Shown only while an @-query is active. The picked username replaces the query
                // through insertMention, and the suggestions then close.
                mention?.let { q -> MentionSuggest(vm, chatId, q) { name -> value = insertMention(value, name); mention = null } }
                Row(verticalAlignment = Alignment.Bottom) {
                    SendAsButton(vm)
                    chat?.let { BotMenuButton(vm, it) }
                    Box(Modifier.weight(1f)) {
                        // Receives all input behaviour as lambdas over the local value. onBack
                        // clears the text only when an edit is being cancelled, so text typed for
                        // a reply survives closing the reply preview.
                        ChatScreenInputContent(
                            onBack = { if (vm.editing != null) value = TextFieldValue(""); vm.cancelReplyEdit() },
                            onAttach = { attach = true },
                            onEmojiPick = { e -> value = insertAt(value, e) },
                            value = value,
                            onValueChange = { value = it },
                            onSend = {
                                val t = value.text.trim()
                                if (t.isNotEmpty()) {
                                    // Text is trimmed and blank text is not sent at all. During an
                                    // edit the trimmed text goes to saveEdit instead of creating a
                                    // new message.
                                    if (vm.editing != null) vm.saveEdit(t) else vm.sendText(chatId, t)
                                    // The field is cleared only after something was sent or saved,
                                    // so a blank tap leaves the field as it is.
                                    value = TextFieldValue("")
                                }
                            },
                            enabled = chat?.myRestriction == null,
                            onTyping = { vm.setTyping(chatId, it) },
                            onVoice = { vm.recordVoice() },
                            onCamera = { vm.roundOpen = true },
                            onGallery = { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                            onSticker = { vm.loadStickers(true); vm.stickerPackView = "" },
                            onMention = { q -> mention = q.takeIf { chat?.isGroup == true } },
                            sending = false,
                            replyPreview = vm.editing?.let { "✎ " + it.text } ?: vm.replyTo?.let { r ->
                                "↩ " + nameOf(myId, vm.chats[r.chatId], vm, r.chatId, r.senderId) + ": " + (r.quote ?: r.text).ifEmpty { r.attachment?.label.orEmpty() }
                            },
                            maxLength = 4096,
                            minLines = 1,
                            maxLines = 6,
                            gifPanel = { GifPanel(vm) },
                            onSendLong = { if (vm.editing == null && value.text.isNotBlank()) sendMenu = true },
                        ).invoke()
                    }
                }
            }
        }
        // Composed last inside the Box, so the comments overlay covers the chat whenever it shows
        // anything.
        CommentsScreen(vm)
    }

    // Every option closes the sheet first, then launches the picker or sets the matching
    // view-model flag that opens the next screen.
    if (attach) AttachSheet(
        onDismiss = { attach = false },
        onPhoto = { attach = false; gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
        onCamera = { video -> attach = false; camera(video) },
        onFile = { attach = false; files.launch("*/*") },
        onRound = { attach = false; vm.roundOpen = true },
        onContact = { attach = false; vm.contactPicker = true },
        onDice = { attach = false; vm.dicePicker = true },
        onPoll = { attach = false; vm.pollOpen = true },
        onLocation = { attach = false; vm.locationOpen = true },
    )
    // This dialog and the ones below decide for themselves whether to show, from view-model state.
    SendPreviewDialog(vm)
    // Receives the trimmed text. onSent clears the field once the chosen send option has been
    // used.
    if (sendMenu) SendOptionsDialog(vm, chat, chatId, value.text.trim(), onDismiss = { sendMenu = false }, onSent = { value = TextFieldValue("") })
    ScheduledDialog(vm)
    ReadersDialog(vm)
    PlaylistDialog(vm)
    if (vm.dicePicker) DicePickerDialog(vm)
    if (vm.translateDialog != null) TranslateChatDialog(vm, chatId)
    PinsSheet(vm, chatId)
    if (vm.autoDeleteAsk) AutoDeleteDialog(vm, chatId)
    // The Boolean from the header menu becomes the dialog's flag. Closing the dialog resets
    // clearAsk to null.
    if (chat != null) clearAsk?.let { del -> ClearChatDialog(vm, chat, del) { clearAsk = null } }
    if (importOpen) ImportChatDialog(vm, chatId) { importOpen = false }
    // Both the theme section and the photo section close the dialog after a choice.
    if (wallOpen && chat != null) Dialog(onDismissRequest = { wallOpen = false }) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(C.card).padding(12.dp)) { ChatThemeSection(vm, chat) { wallOpen = false }; OwnPhotoWallSection(vm, chat) { wallOpen = false } }
    }
    if (vm.forwardIds != null) ForwardSheet(vm, chatId)
    // The list set by a bubble's delete action is confirmed here. The dialog clears it on close.
    deleting.value?.let { list -> DeleteDialog(vm, chat, list, myId) { deleting.value = null } }
    // Videos open in the video viewer and everything else in the photo viewer. The photo viewer's
    // save goes through vm.openFile.
    viewing.value?.let { a ->
        if (a.isVideo) VideoViewer(a) { viewing.value = null }
        else PhotoViewer(a, { viewing.value = null }, onSave = { vm.openFile(a) })
    }
}

/** Шапка чата: назад, аватар и название (→ профиль), статус или «печатает…», звонки, меню. */
@Composable
private fun ChatHeader(vm: AppViewModel, chatId: Int, chat: Chat?, onClear: (Boolean) -> Unit, onImport: () -> Unit, onWall: () -> Unit) {
    // Local flag for the overflow menu. Every menu item sets it to false before acting.
    var menu by remember { mutableStateOf(false) }
    // Returned as a lambda and only called when its menu item is tapped.
    val export = rememberExportChat(vm, chatId)
    Row(
        Modifier.fillMaxWidth().background(C.bar).height(58.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Navigation back is left to the view model, not to a local back stack.
        RoundIcon(R.drawable.ic_arrow_back, C.text) { vm.backFromChat() }
        // The avatar and title area is one click target that opens the peer's profile.
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { vm.openPeerProfile() }.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(chat?.let { vm.chatFace(it) }, 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(chat?.let { vm.chatTitle(it) } ?: "Чат", color = C.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The first matching case wins. Typing beats everything else, and Saved Messages
                // and a missing chat get an empty status, which hides the line.
                val status = when {
                    vm.typing[chatId] == true -> "печатает…"
                    chat == null || chat.isSaved -> ""
                    chat.isChannel -> subscribersWord(chat.membersCount)
                    chat.isGroup -> membersWord(chat.membersCount)
                    chat.peer?.isBot == true -> "бот"
                    else -> Fmt.lastSeen(chat.peer)
                }
                // Accent colour while the other side is typing or the peer is online, muted
                // otherwise.
                if (status.isNotEmpty()) Text(status, color = if (vm.typing[chatId] == true || chat?.peer?.online == true) C.accentText else C.muted,
                    fontSize = 13.sp, maxLines = 1)
            }
        }
        // Call buttons appear only for one-to-one chats with a user: not groups, not Saved
        // Messages, not bots.
        if (chat != null && !chat.isGroup && !chat.isSaved && chat.peer?.isBot != true) {
            RoundIcon(R.drawable.ic_call, C.text) { vm.startCall(chatId, false) }
            RoundIcon(R.drawable.ic_videocam, C.text) { vm.startCall(chatId, true) }
        }
        Box(Modifier.testTag("chat_more")) {
            RoundIcon(R.drawable.ic_more, C.text) { menu = true }
            SvoiMenu(menu, { menu = false }) {
                // The icon and label show what a tap will do: unmute when muted, mute otherwise.
                if (chat != null) SvoiMenuItem(if (chat.muted) R.drawable.ic_bell else R.drawable.ic_bell_off,
                    if (chat.muted) "Включить звук" else "Выключить звук") { menu = false; vm.toggleMute(chatId) }
                SvoiMenuItem(R.drawable.ic_search, "Поиск") { menu = false; vm.openChatSearch() }
                SvoiMenuItem(R.drawable.ic_language, "Перевод чата") { menu = false; vm.translateDialog = chatId }
                SvoiMenuItem(R.drawable.ic_palette, "Обои") { menu = false; onWall() }
                SvoiMenuItem(R.drawable.ic_download, "Импорт истории") { menu = false; onImport() }
                SvoiMenuItem(R.drawable.ic_arrow_up, "Экспорт чата") { menu = false; export() }
                // Auto-delete is offered in private chats and to group admins. The current period
                // is appended to the label when it is positive.
                if (chat != null && (!chat.isGroup || chat.isAdmin)) SvoiMenuItem(R.drawable.ic_delete,
                    "Автоудаление" + if (chat.autoDelete > 0) ": " + autoDeleteLabel(chat.autoDelete) else "") { menu = false; vm.autoDeleteAsk = true }
                // Admins of groups and channels can start or join the group call. Channels label
                // it as a broadcast.
                if (chat?.isGroup == true && chat.isAdmin) SvoiMenuItem(R.drawable.ic_campaign, if (chat.isChannel) "Трансляция" else "Видеочат") {
                    menu = false; vm.joinGroupCall(chatId)
                }
                SvoiMenuGap()
                // Passes false up to ChatScreen, which stores it in clearAsk and opens
                // ClearChatDialog.
                SvoiMenuItem(R.drawable.ic_delete, "Очистить историю", danger = true) { menu = false; onClear(false) }
                // Passes true through the same path, so the dialog opens in its "delete chat"
                // mode.
                SvoiMenuItem(R.drawable.ic_delete_forever, "Удалить чат", danger = true) { menu = false; onClear(true) }
            }
        }
    }
}

/** Поиск по чату: поле вместо шапки, найденные сообщения под ним; нажатие — переход к сообщению. */
@Composable
private fun ChatSearch(vm: AppViewModel, chatId: Int) {
    // The query is local and starts empty each time the search opens.
    var q by remember { mutableStateOf("") }
    // Closing also runs the search with an empty query, so the view model can reset its hits.
    val close = { vm.chatSearchOpen = false; vm.searchInChat(chatId, "") }
    // While search is open, system back closes the search instead of leaving the chat.
    androidx.activity.compose.BackHandler(onBack = close)
    // Debounce: each change of q cancels the running effect during its delay, so only a query left
    // unchanged for 300 ms is searched. Typing "abc" quickly sends only "abc". The first
    // composition also sends "" after 300 ms.
    LaunchedEffect(q) { kotlinx.coroutines.delay(300); vm.searchInChat(chatId, q.trim()) }
    Column(Modifier.fillMaxWidth().background(C.bar)) {
        Row(Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIcon(R.drawable.ic_arrow_back, C.text) { close() }
            Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(C.inputBg).padding(horizontal = 12.dp, vertical = 9.dp)) {
                // The placeholder sits in the same Box under the transparent text field and is
                // drawn only while the query is empty.
                if (q.isEmpty()) Text("Поиск в чате", color = C.placeholder, fontSize = 16.sp)
                BasicTextField(q, { q = it }, singleLine = true, textStyle = TextStyle(color = C.text, fontSize = 16.sp),
                    cursorBrush = SolidColor(C.accent), modifier = Modifier.fillMaxWidth())
            }
        }
        // Capped at 280 dp so the hit list never pushes the chat entirely off screen.
        LazyColumn(Modifier.heightIn(max = 280.dp)) {
            items(vm.chatHits.size) { i ->
                val h = vm.chatHits[i]
                // Closes the search first, then jumps to the hit in this chat.
                Column(Modifier.fillMaxWidth().clickable { close(); vm.openAt(chatId, h.id) }.padding(horizontal = 14.dp, vertical = 6.dp)) {
                    Text(vm.memberName(chatId, h.senderId) + " · " + Fmt.listTime(h.createdAt), color = C.muted, fontSize = 12.sp)
                    // Shows the message as plain text, or the attachment's label when the text is
                    // empty.
                    Text(ru.velbevan.app.plainText(h.text).ifEmpty { h.attachment?.label.orEmpty() }, color = C.text, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Куда переслать: чаты («Избранное» первым); нажатие пересылает. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun ForwardSheet(vm: AppViewModel, chatId: Int) {
    // Dismissing the sheet cancels the pending forward. The sheet opens whenever vm.forwardIds is
    // non-null.
    androidx.compose.material3.ModalBottomSheet(onDismissRequest = { vm.cancelForward() }, containerColor = menuBg) {
        // The same sheet serves "reply in another chat". The title switches on vm.replyElsewhere.
        Text(if (vm.replyElsewhere != null) "Ответить в…" else "Переслать в…", color = C.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        LazyColumn(Modifier.heightIn(max = 480.dp)) {
            // All known chats are sorted again on every composition, and the current chatId is
            // passed along with them.
            forwardChatItems(vm, vm.chats.values.sortedWith(forwardChatComparator), chatId)
        }
    }
}

/** Полоса закреплённого сообщения: нажатие — переход к нему. */
@Composable
private fun PinnedBar(vm: AppViewModel, chatId: Int, chat: Chat?) {
    // Returns early, drawing nothing, without a chat or a pinned message.
    val p = chat?.pinnedMessage ?: return
    Row(
        Modifier.fillMaxWidth().background(C.bar).clickable { vm.openAt(chatId, p.id) }.padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(2.dp).height(32.dp).background(C.accent))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("Закреплённое сообщение", color = C.accentText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Plain text of the pinned message, or the attachment label when it has no text.
            Text(ru.velbevan.app.plainText(p.text).ifEmpty { p.attachment?.label.orEmpty() }, color = C.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        RoundIcon(R.drawable.ic_bookmark, C.muted) { vm.openPins(chatId) }
        // Only admins get the unpin button. chat is non-null here because of the early return.
        if (chat.isAdmin) RoundIcon(R.drawable.ic_close, C.muted) { vm.unpinMessage(chatId, p.id) }
    }
}

/** Полоса выбора сообщений: счётчик, переслать, удалить, отмена. */
@Composable
private fun SelectionBar(vm: AppViewModel, messages: List<UiMsg>) {
    // A snapshot of the selected ids, used by every button in the bar.
    val ids = vm.selected.toList()
    Row(Modifier.fillMaxWidth().background(C.bar).padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Toggling every selected id clears the selection. Back does the same while selecting.
        RoundIcon(R.drawable.ic_close, C.text) { vm.toggleSelectMany(ids) }
        Text("Выбрано: ${ids.size}", color = C.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // Looks for the single selected message so the "readers" button can be offered for it.
        val one = messages.singleOrNull { it.id == ids.singleOrNull() }
        // Readers are offered only for the user's own message. one.id!! relies on the match having
        // been made by id.
        if (one != null && one.senderId == vm.me?.id) RoundIcon(R.drawable.ic_check, C.text) { vm.openReaders(one.chatId, one.id!!) }
        RoundIcon(R.drawable.ic_reply, C.text) { ChatScreenForward(ids, vm).invoke() }
        // Deletes at once without the confirmation dialog. It passes false, the same flag
        // DeleteDialog derives from "delete for everyone".
        RoundIcon(R.drawable.ic_delete, C.danger) { vm.deleteMessages(messages.filter { it.id in ids }, false) }
    }
}

/** Быстрые ответы по «/» и началу ярлыка; нажатие кладёт текст ответа в поле ввода. */
@Composable
private fun QuickRepliesSuggest(vm: AppViewModel, text: String, onPick: (String) -> Unit) {
    // The whole text must be "/" followed by non-space characters. "/he" gives prefix "he", and
    // "/" alone gives "", which matches every shortcut. "/he llo" or any text with a space returns
    // at once.
    val prefix = Regex("^/(\\S*)$").find(text)?.groupValues?.get(1) ?: return
    // Case-insensitive prefix match on the shortcut, limited to 8 suggestions.
    val list = vm.quickReplies.filter { it.shortcut.startsWith(prefix, ignoreCase = true) }.take(8)
    // An empty list draws nothing, so no empty panel appears.
    if (list.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(C.bg)) {
        list.forEach { q ->
            Row(Modifier.fillMaxWidth().clickable { onPick(q.text) }.padding(horizontal = 16.dp, vertical = 9.dp)) {
                Text("/${q.shortcut}  ", color = C.accentText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(q.text, color = C.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Подсказки @упоминаний участников группы. */
@Composable
private fun MentionSuggest(vm: AppViewModel, chatId: Int, q: String, onPick: (String) -> Unit) {
    // Members without a username are skipped because the inserted mention needs one. Matching is
    // case-insensitive on the username or the display name, so q = "" matches every member who has
    // a username. At most 6 are shown.
    val list = vm.members[chatId].orEmpty().filter { m ->
        val u = m.user.username ?: return@filter false
        u.startsWith(q, ignoreCase = true) || m.user.name.startsWith(q, ignoreCase = true)
    }.take(6)
    if (list.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(C.bg)) {
        // The username!! in the click handler holds because the filter kept only members with a
        // username.
        list.forEach { m ->
            Row(Modifier.fillMaxWidth().clickable { onPick(m.user.username!!) }.padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Avatar(m.user, 32.dp, false)
                Spacer(Modifier.width(10.dp))
                Text(m.user.name, color = C.text, fontSize = 15.sp)
                Spacer(Modifier.width(6.dp))
                Text("@" + m.user.username, color = C.muted, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Replaces the current selection, or inserts at the cursor when nothing is selected, and puts the
 * cursor after the inserted text. For "hello" with selection 1..3 and s = "X", the result is
 * "hXlo" with the cursor at 2.
 */
private fun insertAt(v: TextFieldValue, s: String): TextFieldValue {
    // Both ends are clamped to the text length, so a selection left over from longer text cannot
    // overrun substring.
    val a = v.selection.min.coerceIn(0, v.text.length)
    val b = v.selection.max.coerceIn(0, v.text.length)
    return TextFieldValue(v.text.substring(0, a) + s + v.text.substring(b), TextRange(a + s.length))
}

private fun insertMention(v: TextFieldValue, username: String): TextFieldValue {
    // Finds the last '@' before the cursor, which is the start of the query being typed.
    val at = v.text.substring(0, v.selection.min.coerceIn(0, v.text.length)).lastIndexOf('@')
    // With no '@' before the cursor, "@name " is inserted at the cursor instead.
    if (at < 0) return insertAt(v, "@$username ")
    // Replaces everything from the '@' to the end of the selection with "@username " and puts the
    // cursor after the trailing space (the '@' and the space add 2). For "hi @an" with the cursor
    // at 6 and "anna", the result is "hi @anna " with the cursor at 9.
    return TextFieldValue(v.text.substring(0, at) + "@$username " + v.text.substring(v.selection.max), TextRange(at + username.length + 2))
}

/** Подтверждение удаления: у себя или у всех (свои сообщения и админ). */
@Composable
private fun DeleteDialog(vm: AppViewModel, chat: Chat?, list: List<UiMsg>, myId: Int?, onDismiss: () -> Unit) {
    // "Delete for everyone" starts checked.
    var forAll by remember { mutableStateOf(true) }
    // && binds tighter than ||. Deleting for everyone is allowed when all messages are the user's
    // own, or when the user is an admin of a group, but never in Saved Messages.
    val canAll = chat?.isSaved != true && (list.all { it.senderId == myId } || chat?.isAdmin == true && chat.isGroup)
    // The confirm button passes canAll && forAll. So the default true of forAll has no effect when
    // the checkbox is hidden.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        title = { Text(if (list.size > 1) "Удалить сообщения?" else "Удалить сообщение?", color = C.text) },
        text = {
            if (canAll) Row(Modifier.clickable { forAll = !forAll }, verticalAlignment = Alignment.CenterVertically) {
                // A hand-drawn checkbox: a filled accent square with a tick when checked, an
                // outlined muted square otherwise.
                Box(Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)).background(if (forAll) C.accent else Color.Transparent)
                    .border(1.5.dp, if (forAll) C.accent else C.muted, RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center) {
                    if (forAll) Text("✓", color = Color.White, fontSize = 12.sp)
                }
                Spacer(Modifier.width(10.dp))
                Text("Удалить у всех", color = C.text)
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); vm.deleteMessages(list, canAll && forAll) }) { Text("Удалить", color = C.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = C.muted) } },
    )
}

/** Лента: дни, служебные сообщения, альбомы по groupId; новые — первыми (список перевёрнут). */
private fun chatItems(messages: List<UiMsg>): List<ChatItem> {
    // Walks the messages once and appends day chips, service chips and message items in input
    // order.
    val out = ArrayList<ChatItem>()
    // The last emitted day label. A message whose date does not parse gets no chip and leaves it
    // unchanged.
    var day: String? = null
    var i = 0
    while (i < messages.size) {
        val m = messages[i]
        val d = Fmt.parse(m.createdAt)?.let { Fmt.dayLabel(it) }
        // The chip is added before the day's first message. After the reverse and with
        // reverseLayout, it shows above that day's messages, which requires messages to arrive
        // oldest first.
        if (d != null && d != day) { out += ChatItem.Day(d, "d$d"); day = d }
        // Service messages become centred chips. They never join albums, and the loop moves past
        // them by one.
        if (m.service != null) { out += ChatItem.Service(m.text.ifEmpty { m.service }, "s${m.id ?: m.clientId}"); i++; continue }
        // j marks the end of the run that will form one item.
        var j = i + 1
        // Only adjacent messages with the same non-null groupId form an album. The same groupId
        // appearing again later starts a separate run.
        if (m.groupId != null) while (j < messages.size && messages[j].groupId == m.groupId) j++
        val group = if (j - i > 1) messages.subList(i, j).toList() else null
        // Neighbours are taken around the whole run, so an album counts as one message for sender
        // grouping.
        val prev = messages.getOrNull(i - 1)
        val next = messages.getOrNull(j)
        // start is true when the previous message is missing, from another sender, a service
        // message, or on another day. Bubble uses it for the top corners and a larger top gap.
        val start = prev == null || prev.senderId != m.senderId || prev.service != null ||
            Fmt.parse(prev.createdAt)?.let { Fmt.dayLabel(it) } != d
        // end applies the same test to the message after the run. Bubble uses it to pick the tail
        // corner.
        val end = next == null || next.senderId != m.senderId || next.service != null ||
            Fmt.parse(next.createdAt)?.let { Fmt.dayLabel(it) } != d
        // The key uses the server id, or the clientId while the message is still unsent.
        out += ChatItem.Msg(m, start, end, "m${m.id ?: m.clientId}", group)
        i = j
    }
    // asReversed gives a reversed view over out, which is not touched after this point, so the
    // newest item is at index 0.
    return out.asReversed()
}

/** Имя отправителя для ответа и подписи: «Вы», собеседник или участник группы. */
fun nameOf(myId: Int?, chat: Chat?, vm: AppViewModel, chatId: Int, senderId: Int): String = when {
    // The user's own messages are labelled "Вы" no matter which chat they are in.
    senderId == myId -> "Вы"
    // In a private chat the peer's display name is used, and anyone else is resolved as a member
    // of chatId.
    chat?.peer?.id == senderId -> vm.displayName(chat.peer)
    else -> vm.memberName(chatId, senderId)
}

/** Подсветить сообщение в ленте (нажатие на 📌). */
fun highlightAction(vm: AppViewModel, m: UiMsg): () -> Unit = { ChatScreenJumpTo(vm).invoke(vm.messages.indexOf(m)) }

/**
 * Does nothing when the message is not a reply. Otherwise it opens the replied-to message in this
 * chat.
 */
fun openReplyAction(vm: AppViewModel, chatId: Int, m: UiMsg): () -> Unit = { m.replyTo?.let { vm.openAt(chatId, it.id) } }

/**
 * Builds the tap handler for attachments. One-time media from other people goes through
 * vm.openOnce, and the rest goes through the normal open path.
 */
fun playOrViewAction(
    vm: AppViewModel,
    playing: MutableState<Pair<String, Int>?>,
    viewing: MutableState<ru.velbevan.app.MediaAttachment?>,
): (UiMsg) -> Unit = { m ->
    val a = m.attachment
    if (a != null && a.once && m.senderId != vm.me?.id) { if (!a.expired && a.openedAt == null) vm.openOnce(m) { viewing.value = it } }
    else if (a != null) {
        // Voice is first marked as playing from position 0 under the key "v<id>".
        if (a.isVoice) playing.value = "v${m.id}" to 0
        // Gets its own fresh state for the playing slot, so only what it writes into viewing
        // reaches the screen.
        ChatScreenOpenAttachment(vm, mutableStateOf(null), viewing).invoke(a)
        // Playback itself is then toggled by the view model for this message.
        if (a.isVoice) vm.toggleVoice(m)
    }
}

/** Фото и потоковое видео — в просмотр, стикер — его набор, прочее видео и файлы — скачать и открыть. */
fun openAttachment(vm: AppViewModel, playing: MutableState<Attachment?>, viewing: MutableState<Attachment?>, att: Attachment) {
    // The first matching branch wins. Polls, locations, contacts and dice match no branch, so the
    // call does nothing for them.
    when {
        // Voice and round videos only go into the playing state and never open a viewer.
        att.isVoice || att.isRound -> playing.value = att
        att.isImage -> viewing.value = att
        // A sticker opens its pack, and only when it carries a sticker id.
        att.isSticker -> att.stickerId?.let { vm.openStickerPack(it) }
        // Потоковое видео играет сразу в просмотрщике; без него — скачать и открыть.
        att.isVideo && ru.velbevan.app.AppSettings.streaming -> viewing.value = att
        // Опрос, геопозиция, контакт, кубик показываются в самом пузыре.
        att.kind == "file" || att.isVideo -> vm.openFile(att)
    }
}

/** Свайп пузыря влево отпущен — ответ на сообщение. */
fun dismissAction(vm: AppViewModel): (UiMsg) -> Unit = { m -> ReplyAction(vm, m).invoke() }

/**
 * Despite its name, the returned callback sends the reaction emoji e on message m.
 */
fun selectAction(vm: AppViewModel): (UiMsg, String) -> Unit = { m, e -> ReactAction(vm, m).invoke(e) }

/**
 * Wraps the toggle for the given ids as a plain callback.
 */
fun toggleSelectionAction(ids: List<Int>, vm: AppViewModel): () -> Unit = ChatScreenToggleSelect(ids, vm)

/**
 * Toggles only the ids that are selected right now, so unselected ids are never added. The net
 * effect is to deselect.
 */
fun clearSelectionAction(ids: List<Int>, vm: AppViewModel): () -> Unit = { ChatScreenToggleSelect(ids.filter { it in vm.selected }, vm).invoke() }

/**
 * Starts selection mode with the given ids.
 */
fun startSelectionAction(vm: AppViewModel, ids: List<Int>): () -> Unit = SelectMessagesAction(vm, ids)

/**
 * Unsent messages have no id and are left out of the forward.
 */
fun forwardAction(group: List<UiMsg>, vm: AppViewModel): () -> Unit = ChatScreenForward(group.mapNotNull { it.id }, vm)

fun editAction(vm: AppViewModel, m: UiMsg): () -> Unit = EditAction(vm, m)

/**
 * Needs the clipboard and a Context as well as the message to build the copy action.
 */
fun copyAction(clipboard: ClipboardManager, m: UiMsg, context: Context): () -> Unit = CopyTextAction(clipboard, m, context)

/**
 * Passes true when the message is not among the chat's pinned ids, so the flag means "pin" and
 * false means "unpin".
 */
fun pinAction(vm: AppViewModel, m: UiMsg): () -> Unit = {
    PinToggleAction(vm, m.chatId, m).invoke(m.id !in vm.pinIdsOf(vm.chats[m.chatId]))
}

/**
 * Does not delete anything itself. It hands the group to the deleting state, which opens
 * DeleteDialog.
 */
fun deleteAction(group: List<UiMsg>, deleting: MutableState<List<UiMsg>?>): () -> Unit = ConfirmDeleteAction(group, deleting)

/**
 * Opens the comments for the post identified by lastId in chatId.
 */
fun commentsAction(vm: AppViewModel, chatId: Int, lastId: Int): () -> Unit = OpenCommentsAction(vm, chatId, lastId)

/**
 * Centred date separator between days in the list.
 */
@Composable
fun DayChip(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(label, color = C.chipText, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(C.chipBg).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

/**
 * Same chip style as DayChip, with 24 dp side padding so long service texts wrap inside the row.
 */
@Composable
fun ServiceChip(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = C.chipText, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(C.chipBg).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

/**
 * fill = false lets the label take only the width it needs, so the button shrinks to its content
 * within the 320 dp cap.
 */
@Composable
fun CommentsButton(count: Int, onClick: () -> Unit) {
    Row(
        Modifier.padding(start = 8.dp, top = 2.dp).widthIn(max = 320.dp).clip(RoundedCornerShape(12.dp))
            .background(C.bubbleIn).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(R.drawable.ic_chat, C.accentText, 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(commentsLabel(count), color = C.accentText, fontSize = 14.sp, modifier = Modifier.weight(1f, fill = false))
    }
}

/** Пузырь сообщения: ответ, пересылка, вложение, текст, реакции, время и отметки; меню по долгому нажатию. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Bubble(
    m: UiMsg, isMine: Boolean, isRead: Boolean, groupStart: Boolean, groupEnd: Boolean,
    replyName: String?, myId: Int?, highlighted: Boolean, pinned: Boolean,
    onHighlight: () -> Unit, onOpenReply: () -> Unit, onPlayOrView: (UiMsg) -> Unit, onDismiss: (UiMsg) -> Unit,
    group: List<UiMsg>?, sub: String?, channelViews: Int?, canRx: Boolean, onReact: (UiMsg, String) -> Unit,
    canManage: Boolean, selecting: Boolean, selected: Boolean, onSelectTap: () -> Unit, onClearSel: () -> Unit,
    onActions: () -> Unit, actions: MsgActions, cm: AppViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
) {
    // Draws one message or one album and owns its swipe-to-reply, long-press menu, spoiler and
    // translation toggles. All actions are delegated through the callbacks and MsgActions, with cm
    // as the view model for calls made inside the bubble.
    val ctx = LocalContext.current
    // Long press opens this menu, except while selecting.
    var menu by remember { mutableStateOf(false) }
    // Set by the "quote" menu item. It opens QuoteDialog at the end of the bubble.
    var quoting by remember { mutableStateOf(false) }
    // One flag for the whole bubble: revealing any spoiler tile or spoiler text reveals them all.
    var revealed by remember { mutableStateOf(false) }
    // Horizontal offset in pixels, kept between -1.2 × limit and 0. A bubble only ever moves left.
    val swipeX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // 72 dp in pixels. At a density of 2.75 that is 198 px, so a drag is clamped at 237.6 px.
    val limit = with(LocalDensity.current) { 72.dp.toPx() }
    // Corners next to a same-sender neighbour are 6 dp and the rest use the ChatLook radius. On
    // the last bubble of a run, the bottom corner on the sender's side becomes a 4 dp tail.
    val shape = RoundedCornerShape(
        topStart = if (!isMine && !groupStart) 6.dp else ChatLook.corners.dp,
        topEnd = if (isMine && !groupStart) 6.dp else ChatLook.corners.dp,
        bottomStart = if (!isMine && groupEnd) 4.dp else if (!isMine) 6.dp else ChatLook.corners.dp,
        bottomEnd = if (isMine && groupEnd) 4.dp else if (isMine) 6.dp else ChatLook.corners.dp,
    )
    val fg = if (isMine) C.outText else C.inText
    val meta = if (isMine) C.outMeta else C.inMeta
    val link = if (isMine) C.outAccent else C.accentText
    val att = m.attachment
    // The cached translation for this message. Unsent messages have no id and so no translation.
    val tr = m.id?.let { cm.translations[it] }
    // Keyed by m.id, so the "show original" toggle resets when the row shows another message.
    var original by remember(m.id) { mutableStateOf(false) }
    // Up to 8 UTF-16 units with no letters, digits or spaces, and no attachment. "😀😀" is 4 units
    // and gets the big animation, while "ok 😀" does not.
    val bigEmoji = att == null && ChatLook.bigEmoji && m.text.length in 1..8 && m.text.none { it.isLetterOrDigit() || it.isWhitespace() }
    // While selecting, the whole row, including the empty space beside the bubble, toggles
    // selection.
    Row(
        Modifier.fillMaxWidth()
            .background(if (highlighted || selected) C.accent.copy(alpha = 0.18f) else Color.Transparent)
            .padding(top = if (groupStart) 4.dp else 1.dp)
            .then(if (selecting) Modifier.clickable(onClick = if (selected) onClearSel else onSelectTap) else Modifier),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The selection circle is shown on the left for every message.
        if (selecting) {
            Box(Modifier.padding(end = 6.dp, bottom = 6.dp).size(22.dp).clip(CircleShape).background(if (selected) C.accent else Color.Transparent)
                .border(1.5.dp, if (selected) C.accent else C.muted, CircleShape), contentAlignment = Alignment.Center) {
                if (selected) Text("✓", color = Color.White, fontSize = 13.sp)
            }
            // The spacer pushes the user's own bubble back to the right edge after the checkbox.
            if (isMine) Spacer(Modifier.weight(1f))
        }
        // The whole bubble, menu anchor included, moves with the swipe offset.
        Box(
            Modifier.offset { IntOffset(swipeX.value.roundToInt(), 0) }
                .pointerInput(m.id, selecting) {
                    // Keyed on selecting, so the gesture block restarts when selection mode flips.
                    // In selection mode it returns at once and swiping is off.
                    if (selecting) return@pointerInput
                    // Releasing past -limit triggers onDismiss, which is the reply action here.
                    // The bubble always springs back to 0 whether or not it triggered.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (swipeX.value <= -limit) onDismiss(m)
                            scope.launch { bubbleSettleSpring(swipeX) }
                        },
                    ) { change, dx ->
                        change.consume()
                        // Each drag delta snaps the offset. The clamp stops any movement to the
                        // right and lets the bubble go only a little past the trigger point.
                        scope.launch { bubbleSnapTo(swipeX, (swipeX.value + dx).coerceIn(-limit * 1.2f, 0f)) }
                    }
                },
        ) {
            // Stickers, round videos and big emoji are drawn without the bubble background and
            // border.
            Column(
                Modifier.widthIn(max = 310.dp)
                    .then(if (bigEmoji || att?.isSticker == true || att?.isRound == true) Modifier
                        else Modifier.clip(shape).background(if (isMine) C.bubbleOutBrush else C.bubbleInBrush)
                            .border(0.5.dp, if (isMine) C.bubbleOutBorder else C.bubbleInBorder, shape))
                    .combinedClickable(
                        onClick = { if (selecting) (if (selected) onClearSel else onSelectTap)() else if (att != null) onPlayOrView(m) },
                        onLongClick = { if (!selecting) menu = true },
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("bubble"),
            ) {
                // Optional line above the content, drawn in the link colour and cut to one line.
                if (sub != null) Text(sub, color = link, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                m.forwardedFrom?.let { f ->
                    Text("Переслано от ${f.name}", color = link, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // A deleted original is shown with a fixed "deleted" text. Otherwise the chosen
                // quote is preferred over the original's full text.
                m.replyTo?.let { r -> ReplyQuote(replyName ?: "", if (r.deleted) "Сообщение удалено" else (m.quote ?: r.text), link, fg, onOpenReply) }
                // Ответ на сообщение из другого чата: автор · чат; нажатие открывает оригинал.
                m.replyExt?.let { r ->
                    ReplyQuote(listOfNotNull(r.name.ifEmpty { null }, r.chatTitle).joinToString(" · "), m.quote ?: r.quote ?: r.text, link, fg) { cm.openAt(r.chatId, r.messageId) }
                }
                // The first matching branch wins, so polls, dice, contacts and round videos get
                // their own views before the generic media and file rows.
                if (att != null) when {
                    att.isPoll -> PollView(att, m, isMine, fg, link)
                    att.isDice -> DiceView(att, m)
                    att.isContact -> ContactView(att, m, isMine)
                    att.isRound -> RoundView(att, m, m.pending)
                    // For an album, every message in the group gets its own tile. Stickers use a
                    // 160 dp square, photos and videos 260 × 200.
                    att.isImage || att.isVideo || att.isSticker -> (group ?: listOf(m)).forEach { g ->
                        val a = g.attachment ?: return@forEach
                        // Each tile gets its size first and is then clipped, so all tiles share
                        // the rounded shape.
                        val tile = Modifier.padding(vertical = 2.dp).size(if (a.isSticker) 160.dp else 260.dp, if (a.isSticker) 160.dp else 200.dp)
                            .clip(RoundedCornerShape(10.dp))
                        // Спойлер закрыт до первого нажатия; одноразовое фото до открытия приходит без адреса.
                        val covered = a.spoiler && !revealed
                        // A placeholder is shown while a spoiler is covered, or when there is no
                        // source at all (no local URI, empty url, no thumb). Tapping it reveals
                        // the spoiler or opens the attachment.
                        if (covered || g.localUri == null && a.url.isEmpty() && a.thumb == null) Box(
                            tile.background(link.copy(alpha = 0.35f)).clickable { if (covered) revealed = true else onPlayOrView(g) },
                            contentAlignment = Alignment.Center,
                        ) { Text(if (covered) "Спойлер" else a.label, color = fg, fontSize = 15.sp) }
                        else AsyncImage(
                            model = g.localUri ?: (serverOrigin(ctx) + (a.thumb ?: a.url)), contentDescription = null,
                            contentScale = if (a.isSticker) ContentScale.Fit else ContentScale.Crop,
                            modifier = tile.clickable { onPlayOrView(g) },
                        )
                    }
                    else -> (group ?: listOf(m)).forEach { g -> val ga = g.attachment ?: return@forEach
                    // Other attachments get a round icon and a label for each group member. The
                    // icon is chosen by voice, poll or location, with the file icon as default.
                    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(40.dp).clip(CircleShape).background(link), contentAlignment = Alignment.Center) {
                            Ico(if (ga.isVoice) R.drawable.ic_play else if (ga.isPoll) R.drawable.ic_poll
                                else if (ga.isLocation) R.drawable.ic_location else R.drawable.ic_file, Color.White, 22.dp)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(ga.label, color = fg, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    } }
                }
                // The key combines the id or the clientId, so the animation stays with the same
                // message.
                if (bigEmoji) AnimatedEmoji(m.text, "e${m.id ?: m.clientId}")
                else if (m.text.isNotEmpty()) androidx.compose.material3.Text(
                    richText(if (tr != null && !original) tr else m.text, link, revealed, { revealed = true }) { url -> openLink(ctx, url) },
                    color = fg, fontSize = ChatLook.textSize.sp,
                )
                // The Boolean says whether a translation exists. The lambda flips between the
                // translation and the original text.
                BubbleExtras(cm, m, meta, fg, tr != null, original) { original = !original }
                // Each reaction shows its emoji and count. The user's own reactions get a stronger
                // tint, and taps are ignored unless canRx.
                if (m.reactions.isNotEmpty()) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    m.reactions.forEach { r ->
                        val mine = myId != null && myId in r.userIds
                        Text("${r.emoji} ${r.userIds.size}", color = fg, fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (mine) link.copy(alpha = 0.3f) else link.copy(alpha = 0.12f))
                                .clickable(enabled = canRx) { onReact(m, r.emoji) }.padding(horizontal = 7.dp, vertical = 2.dp))
                    }
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // The pin mark is tappable and runs onHighlight.
                    if (pinned) Text("📌 ", fontSize = 11.sp, color = meta, modifier = Modifier.clickable(onClick = onHighlight))
                    if (channelViews != null) Text("👁 $channelViews  ", fontSize = 11.sp, color = meta)
                    if (m.editedAt != null) Text("изм. ", fontSize = 11.sp, color = meta)
                    // The send time, with the edit marker and view count shown before it when
                    // present.
                    Text(Fmt.time(m.createdAt), fontSize = 11.sp, color = meta)
                    if (isMine) Text(
                        when { m.error -> " ⚠"; m.pending -> " 🕓"; isRead -> " ✓✓"; else -> " ✓" },
                        fontSize = 11.sp, color = if (m.error) C.danger else meta,
                    )
                }
                // Inline bot buttons go below the meta row, still inside the bubble.
                m.replyMarkup?.let { rm -> BotKeyboard(m, rm, isMine) }
            }
            // The quick-reaction header is shown only when reacting is allowed and the message has
            // a server id. The user's current reaction is passed so it can be marked.
            val pill: (@Composable () -> Unit)? = if (canRx && m.id != null) {
                { ReactionPill(quickReactions, m.reactions.firstOrNull { myId != null && myId in it.userIds }?.emoji) { e -> menu = false; onReact(m, e) } }
            } else null
            // Items that need a server id are hidden for messages not yet sent.
            SvoiMenu(menu, { menu = false }, header = pill) {
                // Uses the same onDismiss callback as the swipe, so the menu and the gesture reply
                // the same way.
                if (m.id != null) SvoiMenuItem(R.drawable.ic_reply, "Ответить") { menu = false; onDismiss(m) }
                // Offered only when the message has text to quote from.
                if (m.id != null && m.text.isNotEmpty()) SvoiMenuItem(R.drawable.ic_reply, "Цитировать") { menu = false; quoting = true }
                if (m.id != null) SvoiMenuItem(R.drawable.ic_reply, "Ответить в другом чате") { menu = false; cm.startReplyElsewhere(m) }
                if (m.text.isNotEmpty()) SvoiMenuItem(R.drawable.ic_file, "Копировать") { menu = false; actions.onCopy() }
                // Editing is offered only for the user's own sent, non-forwarded messages, and
                // only when the caller supplied onEdit.
                if (isMine && m.id != null && m.forwardedFrom == null) actions.onEdit?.let { e -> SvoiMenuItem(R.drawable.ic_palette, "Изменить") { menu = false; e() } }
                // Pinning needs canManage and a supplied onPin. The label depends on the current
                // pinned state.
                if (canManage) actions.onPin?.let { p -> SvoiMenuItem(R.drawable.ic_bookmark, if (pinned) "Открепить" else "Закрепить") { menu = false; p() } }
                if (m.id != null) SvoiMenuItem(R.drawable.ic_arrow_up, "Переслать") { menu = false; actions.onForward() }
                // Hands over to the caller's onActions.
                if (m.id != null) SvoiMenuItem(R.drawable.ic_check, "Выбрать") { menu = false; onActions() }
                BubbleMenuExtras(cm, m, isMine, menu) { menu = false }
                // Offered only for other people's sent messages, and carries the chat and message
                // id.
                if (!isMine && m.id != null) SvoiMenuItem(R.drawable.ic_flag, "Пожаловаться") { menu = false; cm.reportTarget = ru.velbevan.app.ReportTarget(chatId = m.chatId, messageId = m.id) }
                SvoiMenuGap()
                // Delete is offered for every message, including unsent ones, and always comes
                // last after the gap.
                SvoiMenuItem(R.drawable.ic_delete, "Удалить", danger = true) { menu = false; actions.onDelete() }
            }
            // The dialog returns the chosen fragment, which starts a reply quoting that fragment.
            if (quoting) QuoteDialog(m.text, { quoting = false }) { q -> quoting = false; cm.startReply(m, q) }
        }
    }
}

/** Цитата в пузыре: полоска, имя и текст отвеченного сообщения. */
@Composable
private fun ReplyQuote(name: String, text: String, link: Color, fg: Color, onClick: () -> Unit) {
    // The whole quote is a click target. A 3 dp accent stripe sits on its left.
    Row(Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(6.dp)).background(link.copy(alpha = 0.12f)).clickable(onClick = onClick)
        .padding(end = 8.dp)) {
        Box(Modifier.width(3.dp).height(36.dp).background(link))
        Column(Modifier.padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
            Text(name, color = link, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Cut to one line, so long replied-to texts never grow the bubble.
            Text(text, color = fg, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Опрос в пузыре: варианты с долей голосов; до голоса — выбор (в «нескольких» — с кнопкой). */
@Composable
private fun PollView(att: Attachment, m: UiMsg, isMine: Boolean, fg: Color, link: Color) {
    // Gets the view model itself for voting instead of receiving it as a parameter.
    val vm: AppViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    val p = m.poll
    // Counts as voted only when the server reports at least one chosen option.
    val voted = p != null && p.chosen.isNotEmpty()
    // Closed when either the attachment or the live poll state says so.
    val closed = att.closed || p?.closed == true
    // Local picks for multiple-choice polls, reset when the row shows another message.
    var picked by remember(m.id) { mutableStateOf(setOf<Int>()) }
    Column(Modifier.widthIn(min = 220.dp).padding(vertical = 4.dp)) {
        Text((if (att.quiz) "❓ " else "📊 ") + att.question, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(if (att.anonymous) "Анонимный опрос" else "Опрос", color = fg.copy(alpha = 0.6f), fontSize = 12.sp)
        // The options come from the attachment, while counts and choices come from m.poll.
        att.options.forEachIndexed { i, o ->
            val votes = p?.options?.getOrNull(i)?.votes ?: 0
            // An integer percentage, truncated: 2 of 3 voters gives 66. With no voters it stays 0,
            // so there is no division by zero. In multiple-choice polls the shares can add up to
            // more than 100.
            val share = if ((p?.totalVoters ?: 0) > 0) votes * 100 / p!!.totalVoters else 0
            // Options are clickable only before voting, while the poll is open, and once the
            // message is sent. A multiple-choice tap toggles a local pick, and a single-choice tap
            // votes at once.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(enabled = !voted && !closed && m.id != null) {
                    if (att.multiple) picked = if (i in picked) picked - i else picked + i else vm.vote(m, listOf(i))
                }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Before voting it shows a radio or checked mark, and afterwards the percentage.
                Text(if (voted || closed) "$share%" else if (i in picked) "☑" else "○", color = link, fontSize = 13.sp, modifier = Modifier.width(40.dp))
                Column(Modifier.weight(1f)) {
                    Text(o + if (p?.chosen?.contains(i) == true) " ✓" else "", color = fg, fontSize = 14.sp)
                    // The bar width is the share as a fraction of the full row.
                    if (voted || closed) Box(Modifier.padding(top = 3.dp).fillMaxWidth(share / 100f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(link))
                }
            }
        }
        // Multiple-choice votes go out together, sorted by index, and only when something is
        // picked.
        if (att.multiple && !voted && !closed && picked.isNotEmpty()) TextButton(onClick = { vm.vote(m, picked.sorted()) }) { Text("Голосовать", color = link) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (closed) "Опрос завершён" else "Голосов: ${p?.totalVoters ?: 0}", color = fg.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The author closes the poll by calling vote with an empty choice and close = true.
            if (isMine && !closed && m.id != null) TextButton(onClick = { vm.vote(m, emptyList(), close = true) }) { Text("Завершить", color = link, fontSize = 13.sp) }
        }
        // The explanation is shown only after voting or after the poll is closed.
        p?.explanation?.takeIf { closed || voted }?.let { Text("💡 $it", color = fg, fontSize = 13.sp) }
    }
}

/** Поле ввода: вложения, эмодзи, текст, отправка или голос; над полем — ответ или правка. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun chatScreenInputBar(
    onBack: () -> Unit,
    onAttach: () -> Unit,
    onEmojiPick: (String) -> Unit,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    enabled: Boolean,
    onTyping: (Boolean) -> Unit,
    onVoice: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onSticker: () -> Unit,
    onMention: (String) -> Unit,
    sending: Boolean,
    replyPreview: String?,
    maxLength: Int,
    minLines: Int,
    maxLines: Int,
    gifPanel: (@Composable () -> Unit)? = null,
    onSendLong: (() -> Unit)? = null,
) {
    // Toggles the emoji panel under the input. The same state also gates the GIF tabs.
    var emoji by remember { mutableStateOf(false) }
    // Chooses GIF over emoji inside the panel. It only matters when gifPanel is supplied.
    var gifTab by remember { mutableStateOf(false) }
    // Holds the selection range waiting to become a link. The 🔗 button fills it and LinkPrompt
    // reads it.
    val linkAsk = remember { mutableStateOf<TextRange?>(null) }
    val ctx = LocalContext.current
    LinkPrompt(value, onValueChange, linkAsk)
    // «Печатает» уходит не чаще раза в 4 с, пока текст меняется; опустевшее поле — сразу «перестал».
    var typedAt by remember { mutableStateOf(0L) }
    // Runs on every text change, including the first composition, so a restored non-empty draft
    // reports typing once. For example: keys at 0 s send true, keys at 2 s send nothing, keys at 5
    // s send true again. Emptying the field sends false only if true was sent before.
    LaunchedEffect(value.text) {
        val now = System.currentTimeMillis()
        if (value.text.isEmpty()) { if (typedAt > 0) onTyping(false); typedAt = 0 }
        else if (now - typedAt > 4000) { onTyping(true); typedAt = now }
    }
    Column(Modifier.fillMaxWidth().background(C.bar)) {
        if (replyPreview != null) Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(2.dp).height(28.dp).background(C.accent))
            Spacer(Modifier.width(8.dp))
            Text(replyPreview, color = C.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            RoundIcon(R.drawable.ic_close, C.muted) { onBack() }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
            RoundIcon(R.drawable.ic_add, C.muted) { onAttach() }
            Box(
                Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(20.dp)).background(C.inputBg)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The placeholder sits under the transparent text field and is drawn only while
                // the text is empty.
                if (value.text.isEmpty()) Text(if (enabled) "Сообщение" else "Отправка ограничена", color = C.placeholder, fontSize = 16.sp)
                BasicTextField(
                    value = value,
                    onValueChange = { v ->
                        if (v.text.length <= maxLength) {
                            // Edits longer than maxLength are rejected whole, not cut, so a long
                            // paste leaves the field unchanged.
                            onValueChange(v)
                            // Only the text before the cursor is checked for an @-query.
                            val before = v.text.substring(0, v.selection.min.coerceIn(0, v.text.length))
                            // Matches "@" followed by up to 32 letters, digits or underscores
                            // ending right at the cursor: "hi @an" gives "an", and a trailing "@"
                            // gives "". Any other text before the cursor also reports "".
                            onMention(Regex("@([A-Za-z0-9_]{0,32})$").find(before)?.groupValues?.get(1) ?: "")
                        }
                    },
                    enabled = enabled,
                    minLines = minLines, maxLines = maxLines,
                    textStyle = TextStyle(color = C.text, fontSize = 16.sp),
                    cursorBrush = SolidColor(C.accent),
                    modifier = Modifier.fillMaxWidth().testTag("chat_input"),
                )
            }
            // Выделен текст — можно сделать его ссылкой.
            if (!value.selection.collapsed) Box(Modifier.size(44.dp).clip(CircleShape).clickable { linkAsk.value = value.selection },
                contentAlignment = Alignment.Center) { Text("🔗", fontSize = 20.sp) }
            // Highlighted while the emoji panel is open.
            RoundIcon(R.drawable.ic_emoji, if (emoji) C.accent else C.muted) { emoji = !emoji }
            // Blank or whitespace-only text shows the sticker and microphone buttons instead of
            // send.
            if (value.text.isBlank()) {
                RoundIcon(R.drawable.ic_sticker, C.muted) { onSticker() }
                RoundIcon(R.drawable.ic_mic, C.muted) { onVoice() }
            } else {
                // Disabled when input is not allowed or a send is in progress. A long press runs
                // onSendLong, which ChatScreen uses for the send-options dialog.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(C.compose).combinedClickable(enabled = enabled && !sending, onLongClick = onSendLong, onClick = onSend).testTag("chat_send"),
                    contentAlignment = Alignment.Center,
                ) { Ico(R.drawable.ic_send, Color.White, 20.dp) }
            }
        }
        // The emoji/GIF tabs appear only when the caller supplied a GIF panel.
        if (emoji && gifPanel != null) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { gifTab = false }) { Text("Эмодзи", color = if (gifTab) C.muted else C.accentText) }
            TextButton(onClick = { gifTab = true }, modifier = Modifier.testTag("gif_tab")) { Text("GIF", color = if (gifTab) C.accentText else C.muted) }
        }
        // The GIF panel replaces the emoji grid only when its tab is chosen and the panel exists.
        if (emoji && gifTab && gifPanel != null) gifPanel()
        else if (emoji) {
            // Keyed on the panel flag, so recent emoji are read again each time the panel opens.
            val recent = remember(emoji) { RecentEmoji.get(ctx) }
            // A fixed 240 dp scroll area with as many 44 dp columns as fit the width.
            LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.fillMaxWidth().height(240.dp).padding(horizontal = 6.dp)) {
                (listOfNotNull(recent.takeIf { it.isNotEmpty() }?.let { EmojiGroup("🕓", "Недавние", it) }) + EmojiGroups).forEach { g ->
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(g.title) }
                    // Each cell goes through RecentEmojiPickAction with the context, so picks pass
                    // through it before the emoji reaches onEmojiPick.
                    items(g.list) { e ->
                        Box(Modifier.size(44.dp).clickable(onClick = RecentEmojiPickAction(ctx, e, onEmojiPick)), contentAlignment = Alignment.Center) {
                            Text(e, fontSize = 26.sp)
                        }
                    }
                }
            }
            // Shortcut buttons under the emoji grid for the gallery picker and the video-message
            // screen.
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onGallery) { Text("Галерея", color = C.accentText) }
                TextButton(onClick = onCamera) { Text("Видеосообщение", color = C.accentText) }
            }
        }
    }
}
