/*
 * Full-screen story viewer, story composer and close-friends picker, all driven by AppViewModel
 * state. StoryViewer renders whatever vm.storyView points at. Taps, drags, the photo timer and the
 * end of a video all move through storyViewerNext, storyViewerPrev and storyViewerGo, which either
 * call vm.openStoryList with a new author, list and index or call vm.closeStories. Moving across
 * authors follows the order of vm.stories. StoryComposer shows vm.storyDraft and blocks leaving
 * while vm.storyPosting is set; CloseFriendsSheet loads contacts when shown and saves the chosen
 * ids through the view model.
 */
package ru.velbevan.app.ui

import android.net.Uri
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.Story
import ru.velbevan.app.StoryGroup
import ru.velbevan.app.User
import kotlin.math.roundToInt
import ru.velbevan.app.serverOrigin

// ── Истории: просмотр, публикация, близкие друзья ────────────────────────────

/** Следующая история автора, иначе — следующий автор в ленте, иначе — закрыть. */
fun storyViewerNext(index: Int, group: StoryGroup, userId: Int, vm: AppViewModel, custom: Pair<User, List<Story>>?, myId: Int?) {
    // The explicit list wins over the feed group when given. Example: with three stories at index
    // 2, 3 < 3 is false, so control passes to the next author.
    val (user, list) = custom ?: (group.user to group.stories)
    if (index + 1 < list.size) vm.openStoryList(user, list, index + 1)
    else storyViewerGo(custom, userId, vm, 1)
}

/** Предыдущая история; с первой — к предыдущему автору ленты, а без него — с начала. */
fun storyViewerPrev(index: Int, userId: Int, vm: AppViewModel, custom: Pair<User, List<Story>>?, myId: Int?, progress: MutableFloatState) {
    // Without an explicit list there is nothing to step back through, so the call does nothing.
    val (user, list) = custom ?: return
    if (index > 0) vm.openStoryList(user, list, index - 1)
    else if (vm.stories.indexOfFirst { it.user.id == userId } > 0) storyViewerGo(custom, userId, vm, -1)
    else progress.floatValue = 0f
}

/** Переход к соседнему автору ленты на [step]; null — закрыть просмотр. */
fun storyViewerGo(custom: Pair<User, List<Story>>?, userId: Int, vm: AppViewModel, step: Int?) {
    val groups = vm.stories
    val at = groups.indexOfFirst { it.user.id == userId }
    // A null step or an author absent from vm.stories yields null and closes the viewer. So does
    // stepping past either end of the feed or onto an author with no stories.
    val next = if (step == null || at < 0) null else groups.getOrNull(at + step)
    if (next == null || next.stories.isEmpty()) vm.closeStories()
    else vm.openStoryList(next.user, next.stories, if (step!! > 0) next.stories.indexOfFirst { !it.viewed }.coerceAtLeast(0) else next.stories.lastIndex)
}

/**
 * Prefixes the attachment's path with the server origin; no attachment or an empty url yields
 * null. It is composable because it reads LocalContext.
 */
@Composable
private fun storyMedia(s: Story): String? = s.attachment?.url?.takeIf { it.isNotEmpty() }?.let { "${serverOrigin(LocalContext.current)}$it" }

@Composable
fun StoryViewer(vm: AppViewModel) {
    // Nothing is drawn when no story is open or the index is out of range.
    val (user, list, index) = vm.storyView ?: return
    val story = list.getOrNull(index) ?: return
    val myId = vm.me?.id
    val mine = user.id == myId
    val custom = user to list
    val group = StoryGroup(user, list)
    val paused = remember { mutableStateOf(false) }
    val viewersOpen = remember { mutableStateOf(false) }
    // State keyed by story.id (progress, reply, viewers, delete prompt) resets on every story
    // change, while paused, viewersOpen and dragY carry across stories.
    val progress = remember(story.id) { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    var reply by remember(story.id) { mutableStateOf("") }
    var viewers by remember(story.id) { mutableStateOf<List<User>>(emptyList()) }
    var askDelete by remember(story.id) { mutableStateOf(false) }
    val isVideo = story.attachment?.isVideo == true
    BackHandler { vm.closeStories() }
    // Only other people's stories are reported as viewed, once per story.
    LaunchedEffect(story.id) { if (!mine) vm.viewStory(story) }
    // Видео ведёт себя сам (конец ролика — следующая история), фото идёт по таймеру.
    if (!isVideo) LaunchedEffect(story.id) { StoryProgressLoop(progress, paused, viewersOpen, index, group, user.id, vm, custom, myId) }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .offset { IntOffset(0, dragY.floatValue.coerceAtLeast(0f).roundToInt()) }
            .pointerInput(user.id) { StoryViewerDragHandler(dragY, custom, user.id, vm) },
    ) {
        // The tap handler restarts per story so it sees the current index, while the drag handler
        // above is keyed by author instead.
        Box(Modifier.fillMaxSize().pointerInput(story.id) { StoryTapHandler(paused, index, group, user.id, vm, custom, myId, progress) }) {
            // A finished or failed video advances the same way the end of the photo timer does.
            if (isVideo) StoryVideo(storyMedia(story), paused.value) { storyViewerNext(index, group, user.id, vm, custom, myId) }
            else AsyncImage(storyMedia(story), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                list.indices.forEach { i ->
                    LinearProgressIndicator(
                        progress = { if (i < index) 1f else if (i == index) (if (isVideo) 0f else progress.floatValue) else 0f },
                        modifier = Modifier.weight(1f).height(2.dp).clip(RoundedCornerShape(1.dp)),
                        color = Color.White, trackColor = Color.White.copy(alpha = 0.3f),
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(user, 36.dp, false)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    StrokeText(vm.displayName(user))
                    Text(Fmt.listTime(story.createdAt) + if (story.close) " · близкие друзья" else "", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                // Pin and delete appear only on the user's own stories, and opening the delete
                // prompt pauses playback.
                if (mine) {
                    RoundIcon(R.drawable.ic_bookmark, if (story.pinned) C.accent else Color.White) { vm.pinStory(story, !story.pinned) }
                    RoundIcon(R.drawable.ic_delete, Color.White) { paused.value = true; askDelete = true }
                }
                RoundIcon(R.drawable.ic_close, Color.White) { vm.closeStories() }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            if (story.caption.isNotBlank()) StrokeText(story.caption)
            Spacer(Modifier.height(8.dp))
            if (mine) {
                Text("👁 ${story.views}   ❤ ${story.reactions}", color = Color.White, fontSize = 15.sp,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                        // The sheet opens at once, with the list already emptied for this story,
                        // and fills in when storyViewers calls back.
                        viewersOpen.value = true
                        vm.storyViewers(story) { viewers = it }
                    }.padding(8.dp))
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                        if (reply.isEmpty()) Text("Ответить…", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
                        androidx.compose.foundation.text.BasicTextField(
                            reply, { reply = it; paused.value = it.isNotEmpty() }, Modifier.fillMaxWidth(),
                            textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 15.sp), singleLine = true,
                        )
                    }
                    // A non-blank reply swaps the quick reactions for a send button; sending trims
                    // the text, empties the field and resumes. Quick reactions go through
                    // viewStory with the chosen emoji.
                    if (reply.isNotBlank()) RoundIcon(R.drawable.ic_send, Color.White) { vm.replyStory(story, reply.trim()); reply = ""; paused.value = false }
                    else listOf("❤️", "🔥", "😂").forEach { e ->
                        Text(e, fontSize = 24.sp, modifier = Modifier.padding(start = 6.dp).clickable { vm.viewStory(story, e) })
                    }
                }
                story.myReaction?.let { Text("Ваша реакция: $it", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }
            }
        }
    }
    if (viewersOpen.value) StoryViewersSheet(viewers) { viewersOpen.value = false }
    // Dismiss and cancel resume playback; confirm only hides the prompt and leaves the deletion to
    // vm.deleteStory.
    if (askDelete) androidx.compose.material3.AlertDialog(
        onDismissRequest = { askDelete = false; paused.value = false },
        containerColor = C.card,
        title = { Text("Удалить историю?", color = C.text) },
        confirmButton = { androidx.compose.material3.TextButton(onClick = { askDelete = false; vm.deleteStory(story) }) { Text("Удалить", color = C.danger) } },
        dismissButton = { androidx.compose.material3.TextButton(onClick = { askDelete = false; paused.value = false }) { Text("Отмена") } },
    )
}

/** Видео истории: играет, пока не на паузе; конец или ошибка — onEnd. */
@Composable
private fun StoryVideo(url: String?, paused: Boolean, onEnd: () -> Unit) {
    val ctx = LocalContext.current
    // There is one player per url; a null url still builds and prepares a player, just with no
    // media item.
    val player = remember(url) { ExoPlayer.Builder(ctx).build().apply { url?.let { setMediaItem(MediaItem.fromUri(it)) }; prepare(); playWhenReady = true } }
    // The listener is attached per player, and the returned StoryVideoDisposable is what runs when
    // the player changes or the video leaves composition.
    DisposableEffect(player) {
        val listener = StoryVideoListener(onEnd)
        player.addListener(listener)
        StoryVideoDisposable(player, listener)
    }
    // Pausing only flips playWhenReady, so the playback position is kept.
    LaunchedEffect(paused) { player.playWhenReady = !paused }
    // The player renders into a TextureView that AndroidView creates once.
    AndroidView({ android.view.TextureView(it).also { v -> player.setVideoTextureView(v) } }, Modifier.fillMaxSize())
}

/** Черновик истории: подпись, кто увидит, публикация с прогрессом. */
@Composable
fun StoryComposer(vm: AppViewModel) {
    val draft = vm.storyDraft ?: return
    // Caption and audience reset whenever a different draft is shown.
    var caption by remember(draft) { mutableStateOf("") }
    var close by remember(draft) { mutableStateOf(false) }
    // Back and the top bar's close are ignored while a post is uploading, so the draft stays on
    // screen until posting ends.
    BackHandler { if (!vm.storyPosting) vm.storyDraft = null }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The video preview plays unpaused and ignores its end.
        if (draft.isVideo) StoryVideo(draft.uri.toString(), false) {}
        else AsyncImage(draft.uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        TopBar("Новая история", { if (!vm.storyPosting) vm.storyDraft = null }, Color.Transparent)
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(12.dp)) {
            Box(Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (caption.isEmpty()) Text("Добавить подпись…", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
                androidx.compose.foundation.text.BasicTextField(
                    caption, { caption = it.take(1024) }, Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 15.sp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // false means contacts and true means close friends; the chosen value reaches
                // postStory as close.
                listOf(false to "Контакты", true to "Близкие друзья").forEach { (v, label) ->
                    Row(Modifier.clickable { close = v }.padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Radio(close == v)
                        Spacer(Modifier.width(8.dp))
                        Text(label, color = Color.White, fontSize = 15.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            if (vm.storyPosting) {
                LinearProgressIndicator(progress = { vm.storyProgress }, modifier = Modifier.fillMaxWidth(), color = C.accent)
                // Progress is a fraction, so 0.456 is shown as 46%.
                Text("Публикация… ${(vm.storyProgress * 100).roundToInt()}%", color = Color.White, fontSize = 13.sp)
            } else {
                PrimaryButton("Опубликовать") { vm.postStory(draft.isVideo, draft.uri, caption.trim(), close) }
            }
        }
    }
}

/** Выбор близких друзей для историй. */
@Composable
fun CloseFriendsSheet(vm: AppViewModel) {
    // Returning early removes the sheet from composition, so the load effect below runs again each
    // time the sheet is reopened.
    if (!vm.closeFriendsOpen) return
    LaunchedEffect(Unit) { vm.loadCloseFriends() }
    val items = vm.closeFriends
    // The selection starts from the contacts already marked close. It is rebuilt from them
    // whenever vm.closeFriends is replaced, which drops picks not yet saved.
    val chosen = remember(items) { mutableStateListOf<Int>().apply { items?.filter { it.close }?.forEach { add(it.user.id) } } }
    val scope = rememberCoroutineScope()
    AppBottomSheet("Близкие друзья", "Их увидят истории «для близких»", tall = true, onDismiss = { vm.closeFriendsOpen = false }) {
        // A null list means loading and an empty one means no contacts.
        if (items == null) Text("Загрузка…", color = C.muted)
        else if (items.isEmpty()) Text("Пока нет контактов", color = C.muted)
        else LazyColumn(Modifier.weight(1f)) {
            items(items.size) { index -> with(CloseFriendItemContent(items, chosen, vm)) { Content(index) } }
        }
        Spacer(Modifier.height(8.dp))
        // Saving runs in this composable's coroutine scope.
        PrimaryButton("Сохранить") { scope.launch { saveCloseFriendsAndClose(vm, chosen) } }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The sheet closes only after saveCloseFriends returns.
 */
private suspend fun saveCloseFriendsAndClose(vm: AppViewModel, chosen: SnapshotStateList<Int>) {
    // Copy the selection first so edits to chosen during saving can't change what is saved.
    val ids = chosen.toList()
    vm.saveCloseFriends(ids)
    vm.closeFriendsOpen = false
}
