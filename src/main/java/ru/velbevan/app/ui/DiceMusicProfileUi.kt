/*
 * Renders message and profile views driven by AppViewModel state. These cover animated dice rolls
 * with their result labels, the dice picker, the music bar and playlist, a full-screen profile
 * photo viewer, a profile story row and the story archive. Almost every composable reads an open
 * flag or a selected object from the view model and returns early when it is unset, so showing or
 * hiding happens by setting that property. User actions go back through view model calls such as
 * sendDice, stepTrack, playAt, deletePhoto or setStoryArchive, and recomposition picks up the new
 * state. DiceView writes into the view model's diceShown set, so a given roll spins only the first
 * time it is composed.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment
import ru.velbevan.app.DICE_EMOJI
import ru.velbevan.app.ProfilePhoto
import ru.velbevan.app.R
import ru.velbevan.app.Story
import ru.velbevan.app.UiMsg
import ru.velbevan.app.User
import java.time.Instant
import androidx.compose.ui.platform.LocalContext
import ru.velbevan.app.serverOrigin

/**
 * Captions shown under each emoji in the picker. An emoji missing from this map gets an empty
 * caption.
 */
private val DiceNames = mapOf(
    "🎲" to "Кубик", "🎯" to "Дартс", "🏀" to "Баскетбол",
    "⚽" to "Футбол", "🎳" to "Боулинг", "🎰" to "Слоты",
)

/**
 * Die faces indexed by value - 1, so a value of 1 picks the first face. An out-of-range value
 * leaves only the number in the label.
 */
private val DiceFaces = listOf("⚀", "⚁", "⚂", "⚃", "⚄", "⚅")

/**
 * Reel symbols, indexed by the two-bit fields of the slot value.
 */
private val SlotSym = listOf("BAR", "🍇", "🍋", "7️⃣")

/** Подпись результата броска по эмодзи и выпавшему значению */
fun diceResult(emoji: String, v: Int): String = when (emoji) {
    "🎲" -> (DiceFaces.getOrNull(v - 1) ?: "") + " $v"
    "🎯" -> listOf("Мимо", "Почти", "Неплохо", "Хорошо", "Отлично", "В яблочко!").getOrNull(v - 1) ?: ""
    "🎰" -> {
        // значение 1..64 кодирует три барабана по 2 бита
        val s = v - 1
        // The value is read as s = v - 1 in 0..63, and each reel takes two bits with the lowest
        // pair first. For example, v = 1 gives s = 0, which is "BAR BAR BAR". v = 64 gives s = 63,
        // which is three "7️⃣" plus the jackpot suffix. Masking with 3 keeps every index in 0..3,
        // so this never indexes out of range.
        val a = SlotSym[s and 3]; val b = SlotSym[(s shr 2) and 3]; val c = SlotSym[(s shr 4) and 3]
        "$a $b $c" + if (v == 64) " · Джекпот!" else ""
    }
    "⚽" -> if (v >= 3) "Гол!" else "Мимо"
    "🏀" -> if (v >= 4) "Попадание!" else "Мимо"
    "🎳" -> when (v) { 6 -> "Страйк!"; 1 -> "Мимо"; else -> "Сбито кеглей: ${listOf(0, 1, 3, 4, 5, 6)[v - 1]}" }
    else -> v.toString()
}

/**
 * If the timestamp cannot be parsed, the age becomes Long.MAX_VALUE, so the roll counts as old and
 * its result shows at once.
 */
private fun ageMs(iso: String): Long =
    runCatching { System.currentTimeMillis() - Instant.parse(iso).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)

/** Анимированный бросок в ленте: свежий (моложе 15с и ещё не показанный) крутится 1.5с, потом результат; */
/** иначе результат сразу. Пока значения нет — крутится. */
@Composable
fun DiceView(att: Attachment, m: UiMsg) {
    // Obtained through viewModel() rather than as a parameter. The diceShown set it writes to is
    // the same one other callers see only when they resolve the same owner.
    val vm: AppViewModel = viewModel()
    // A missing emoji is treated as the die, for both the animation and the label.
    val emoji = att.emoji ?: "🎲"
    val v = att.value
    // Prefers the server id and falls back to the client id, then to "". Every message with
    // neither shares the "" key in diceShown.
    val mid = m.id?.toString() ?: m.clientId ?: ""
    // брошен: >15с назад (уже показали) — результат сразу; иначе — крутим 1.5с
    var rolling by remember(mid, v) { mutableStateOf(v == null || (!vm.diceShown.contains(mid) && ageMs(m.createdAt) < 15000)) }
    LaunchedEffect(mid, v) {
        // With no value yet it keeps spinning and marks nothing. Once the value arrives the keys
        // change, the initializer runs again, and this effect restarts with the spin-then-result
        // path.
        if (v == null) return@LaunchedEffect
        // The id is marked as shown before the delay, so a later recomposition or a scroll back
        // computes rolling = false and skips the spin. The initializer above reads diceShown
        // before this runs, which is what lets the first view spin.
        vm.diceShown.add(mid)
        // The delay belongs to this effect, so if the message leaves composition the spin is
        // dropped. The id is already marked, so the roll then shows at rest when it comes back.
        if (rolling) { delay(1500); rolling = false }
    }
    // One infinite transition drives all three animations. They always run, and the graphicsLayer
    // block applies them only while rolling.
    val tr = rememberInfiniteTransition(label = "dice")
    // One full turn every 500 ms, with linear easing so there is no pause at the wrap from 360
    // back to 0.
    val rot by tr.animateFloat(0f, 360f, infiniteRepeatable(tween(500, easing = LinearEasing)), label = "rot")
    // Moves from 0 to -26 px and back every 300 ms. Negative translation is upward, so this is a
    // hop.
    val jump by tr.animateFloat(0f, -26f, infiniteRepeatable(tween(300), RepeatMode.Reverse), label = "jump")
    // The scale restarts from 1.35 to 1 every 600 ms instead of reversing, which gives a beat
    // rather than a sway.
    val pulse by tr.animateFloat(1.35f, 1f, infiniteRepeatable(tween(600)), label = "zoom")
    Column(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The animated values are read inside the graphicsLayer block, so each frame changes only
        // the layer and not the layout.
        Text(emoji, fontSize = 64.sp, modifier = Modifier.graphicsLayer {
            // Each emoji gets its own motion. The die spins and hops at half height, the slot hops
            // at a third, and any unlisted emoji turns from -45 to +45 degrees through rot / 4 -
            // 45, then snaps back.
            if (rolling) when (emoji) {
                "🎲" -> { rotationZ = rot; translationY = jump / 2 }
                "⚽", "🏀" -> translationY = jump
                "🎯" -> { scaleX = pulse; scaleY = pulse }
                "🎰" -> translationY = jump / 3
                else -> rotationZ = rot / 4 - 45
            }
        })
        // Stays empty while rolling, so the result cannot show before the spin ends.
        val txt = if (!rolling && v != null) diceResult(emoji, v) else ""
        // The caption keeps its place even when empty, so the column does not jump when the result
        // appears.
        Text(txt, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Диалог выбора эмодзи для броска */
@Composable
fun DicePickerDialog(vm: AppViewModel) {
    // Drawn unconditionally. The caller decides when it is composed, and every exit clears
    // dicePicker.
    AlertDialog(
        onDismissRequest = { vm.dicePicker = false },
        confirmButton = { TextButton(onClick = { vm.dicePicker = false }) { Text("Отмена") } },
        title = { Text("Бросок 🎲") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    "Результат выпадает случайно на сервере — подделать нельзя. Можно и просто отправить эмодзи сообщением.",
                    color = C.muted, fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                // Rows of three; a short last row is spread by SpaceEvenly.
                DICE_EMOJI.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // A tap closes the dialog first and then calls sendDice with that emoji.
                        row.forEach { e ->
                            Column(
                                Modifier
                                    .width(84.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .clickable { vm.dicePicker = false; vm.sendDice(e) }
                                    .padding(vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(e, fontSize = 34.sp)
                                // An emoji without an entry in DiceNames shows with an empty
                                // caption.
                                Text(DiceNames[e] ?: "", color = C.text, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
        containerColor = C.card,
    )
}

/** Плеер-бар: показан, пока выбран аудиофайл; ⏮ ▶/❚❚ ⏭, текущий трек, позиция в плейлисте и полоса прогресса. */
@Composable
fun MusicBar(vm: AppViewModel) {
    // Nothing is drawn unless there is a now-playing message whose attachment is an audio file.
    val np = vm.nowPlaying ?: return
    val a = np.attachment ?: return
    if (!a.isAudioFile) return
    // The "v" prefix plus the message id must match the key stored in playingVoice, otherwise the
    // bar shows as never playing.
    val mid = "v${np.id}"
    // Counts as playing only when this track is loaded and not paused.
    val playing = vm.playingVoice == mid && !vm.voicePaused
    Column(Modifier.fillMaxWidth().background(C.bar)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // At the ends of the queue the arrow is only dimmed and still calls stepTrack.
            RoundIcon(R.drawable.ic_skip_prev, if (vm.playIdx > 0) C.accent else C.muted, 22.dp) { vm.stepTrack(-1) }
            // Play and pause both go through toggleVoice with the whole message, and the icon
            // follows the playing flag computed above.
            RoundIcon(if (playing) R.drawable.ic_pause else R.drawable.ic_play, C.accent, 24.dp) { vm.toggleVoice(np) }
            // Highlighted unless playIdx is the last index. With a single-track queue both arrows
            // show dimmed.
            RoundIcon(R.drawable.ic_skip_next, if (vm.playIdx < vm.playQueue.lastIndex) C.accent else C.muted, 22.dp) { vm.stepTrack(1) }
            // Tapping the title area opens the playlist dialog by setting playlistOpen.
            Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable { vm.playlistOpen = true }.padding(6.dp)) {
                Text("🎵 ${a.name}", color = C.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A queue of more than one shows a 1-based position. For example, playIdx 2 in a
                // queue of 5 reads "3 из 5".
                Text(
                    if (vm.playQueue.size > 1) "Плейлист · ${vm.playIdx + 1} из ${vm.playQueue.size}" else "Музыка",
                    color = C.muted, fontSize = 12.sp,
                )
            }
            // Closing calls stopMusic. The bar itself disappears only once nowPlaying or its
            // attachment no longer passes the checks above.
            RoundIcon(R.drawable.ic_close, C.muted, 20.dp) { vm.stopMusic() }
        }
        // The progress line is drawn only while this track is the one loaded; otherwise a plain
        // divider keeps the bar the same height.
        if (vm.playingVoice == mid)
            // Progress is passed as a lambda, so the indicator reads voiceProgress itself on each
            // change rather than through this composable.
            LinearProgressIndicator(progress = { vm.voiceProgress }, modifier = Modifier.fillMaxWidth().height(2.dp),
                color = C.accent, trackColor = C.hair)
        else HorizontalDivider(color = C.hair)
    }
}

/** Окно плейлиста: список аудиофайлов, тап — играть. */
@Composable
fun PlaylistDialog(vm: AppViewModel) {
    // Opened by setting playlistOpen, and closed by dismissing the dialog or pressing Закрыть.
    // Picking a row does not close it.
    if (!vm.playlistOpen) return
    AlertDialog(
        onDismissRequest = { vm.playlistOpen = false },
        confirmButton = { TextButton({ vm.playlistOpen = false }) { Text("Закрыть") } },
        title = { Text("Плейлист") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                // Rows follow playQueue order, and a tap hands the queue index to playAt.
                vm.playQueue.forEachIndexed { i, msg ->
                    val isCur = i == vm.playIdx
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .clickable { vm.playAt(i) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            when {
                                // Rows other than the current one show their 1-based number
                                // instead of a play state.
                                !isCur -> (i + 1).toString()
                                // The current row shows pause whenever any playback is active and
                                // not paused.
                                vm.playingVoice != null && !vm.voicePaused -> "❚❚"
                                else -> "▶"
                            },
                            modifier = Modifier.width(30.dp), color = if (isCur) C.accent else C.muted, fontSize = 14.sp,
                        )
                        Column(Modifier.weight(1f)) {
                            // An attachment without a name falls back to "Аудио", and the second
                            // line shows the message time through Fmt.listTime.
                            Text(msg.attachment?.name ?: "Аудио", color = if (isCur) C.accentText else C.text,
                                fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(Fmt.listTime(msg.createdAt), color = C.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
        containerColor = C.card,
    )
}

/** Просмотрщик фотографий профиля: листание свайпом; своё фото — сделать главным/удалить. */
@Composable
fun PhotosViewer(vm: AppViewModel) {
    // Opens when photosOf is set and closes by clearing it, whether from the close icon, the back
    // handler or a dismiss request.
    val u = vm.photosOf ?: return
    // Edit controls are offered only when the viewed user's id equals the signed-in user's id.
    val mine = vm.me?.id == u.id
    val photos = vm.photos
    // With no loaded profile photos the viewer falls back to the single avatar. In that case
    // photos.getOrNull below returns null, so the make-main and delete buttons stay hidden.
    val list = photos.map { it.url }.ifEmpty { listOfNotNull(u.avatar) }
    var confirmDel by remember { mutableStateOf<ProfilePhoto?>(null) }
    Dialog(
        onDismissRequest = { vm.photosOf = null },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back clears photosOf, the same as the close icon.
        BackHandler { vm.photosOf = null }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // An empty list shows a spinner instead of a pager with zero pages.
            if (list.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            else {
                // pageCount is a lambda, so the pager follows changes in list size without being
                // recreated.
                val pager = rememberPagerState(pageCount = { list.size })
                HorizontalPager(pager, Modifier.fillMaxSize()) { page -> photoPage(list, page) }
                // верхняя панель: закрыть, имя и счётчик N из M
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    RoundIcon(R.drawable.ic_close, Color.White) { vm.photosOf = null }
                    Column(Modifier.weight(1f)) {
                        Text(vm.displayName(u), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        // The counter is hidden for a single photo. Otherwise page 0 of 4 reads "1
                        // из 4".
                        if (list.size > 1) Text("${pager.currentPage + 1} из ${list.size}", color = Color.White.copy(0.7f), fontSize = 13.sp)
                    }
                }
                // Indexes photos, not list, so buttons appear only for pages backed by a
                // ProfilePhoto.
                val cur = photos.getOrNull(pager.currentPage)
                // своё фото: сделать главным / удалить
                if (mine && cur != null) {
                    Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly) {
                        // The current main photo shows a label instead of the make-main button.
                        if (!cur.current) TextButton({ vm.mainPhoto(cur) }) { Text("Сделать главным", color = Color.White, fontWeight = FontWeight.SemiBold) }
                        else Text("Главное фото", color = Color.White.copy(0.7f), modifier = Modifier.padding(12.dp))
                        // Delete does not act at once. It stores the photo so the confirmation
                        // dialog below can show.
                        TextButton({ confirmDel = cur }) { Text("Удалить", color = Color(0xFFFF6B6B), fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
        // Drawn inside the full-screen Dialog so the confirmation appears above the photo.
        confirmDel?.let { pp ->
            AlertDialog(onDismissRequest = { confirmDel = null },
                confirmButton = { TextButton({ vm.deletePhoto(pp); confirmDel = null }) { Text("Удалить", color = Color(0xFFFF6B6B)) } },
                dismissButton = { TextButton({ confirmDel = null }) { Text("Отмена") } },
                title = { Text("Удалить фото?") },
                text = { Text(if (pp.current) "Окружность протечёт на новое главное фото." else "Фото будет удалено.", color = C.muted, fontSize = 14.sp) },
                containerColor = C.card)
        }
    }
}

/** Превью истории: у видео — thumb, иначе сам файл. */
@Composable
internal fun storyThumb(s: Story): String? {
    // A story without an attachment yields null, and the tile gets no image model.
    val a = s.attachment ?: return null
    // A video without a thumb yields null, so nothing is loaded. A relative path gets the server
    // origin prefixed.
    val u = if (a.isVideo) a.thumb else a.url
    // It reads LocalContext to build the origin, which is why this helper has to be composable.
    return u?.let { "${serverOrigin(LocalContext.current)}$it" }
}

/** Ряд «Истории» в профиле пользователя. */
@Composable
fun ProfileStoriesRow(vm: AppViewModel, u: User) {
    // The whole row, title included, is hidden when there are no profile stories.
    val list = vm.profileStories
    if (list.isEmpty()) return
    Column {
        Text("Истории", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, bottom = 6.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every tile opens this user's stories through openStories with pinnedOnly = false,
            // whichever tile was tapped.
            itemsIndexed(list) { _, s ->
                Box(
                    Modifier
                        .size(width = 96.dp, height = 140.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(C.card)
                        .then(if (s.pinned) Modifier.border(2.dp, C.accent, RoundedCornerShape(12.dp)) else Modifier)
                        .clickable { vm.openStories(u, pinnedOnly = false) },
                ) {
                    AsyncImage(
                        model = storyThumb(s), contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop, alignment = Alignment.Center,
                    )
                    // ▶ для видео
                    if (s.attachment?.isVideo == true)
                        Box(Modifier.align(Alignment.Center).size(32.dp).background(Color.Black.copy(0.45f), CircleShape), contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_play), null, tint = Color.White, modifier = Modifier.size(18.dp))
                        }
                    // 📌 у закреплённой
                    if (s.pinned)
                        Text("📌", fontSize = 12.sp, color = Color.White,
                            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color.Black.copy(0.4f), RoundedCornerShape(5.dp)).padding(horizontal = 4.dp))
                    // аватар автора
                    Box(Modifier.align(Alignment.BottomEnd).padding(4.dp).size(24.dp).background(Color.Black.copy(0.3f), CircleShape).padding(1.dp), contentAlignment = Alignment.Center) {
                        // A copy of the user whose name is replaced by displayName is passed, so
                        // the avatar gets the same name the rest of the screen shows.
                        Avatar(u.copy(name = vm.displayName(u)), 22.dp, false)
                    }
                }
            }
        }
    }
}

/** Диалог «Архив историй»: свои истории сеткой в 3 колонки и тумблер «Сохранять истории в архив»; */
/** отключение сохранения — с подтверждением. */
@Composable
fun StoryArchiveDialog(vm: AppViewModel) {
    if (!vm.storyArchiveOpen) return
    // Runs each time the dialog opens, because a closed dialog leaves composition through the
    // early return above.
    LaunchedEffect(Unit) { vm.loadStoryArchive() }
    // Without a signed-in user nothing is drawn, although the archive load above has already been
    // requested.
    val me = vm.me ?: return
    var confirmOff by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = { vm.storyArchiveOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(C.screen), horizontalAlignment = Alignment.Start) {
            TopBar("Архив историй", onBack = { vm.storyArchiveOpen = false }, color = C.screen)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Сохранять истории в архив", color = C.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // The switch follows me.storyArchive, so on turn-off it stays on until the
                // confirmation calls setStoryArchive(false). Turning it on applies at once.
                Switch(checked = me.storyArchive, onCheckedChange = { on ->
                    if (on) vm.setStoryArchive(true) else confirmOff = true
                })
            }
            Text("Архив видите только вы. 📌 — закреплённые в профиле: их видят собеседники и после суток.",
                color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            val arch = vm.storyArchive
            // A null archive means it is still loading, while an empty list means there is nothing
            // to show.
            if (arch == null) CircularProgressIndicator(modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally), color = C.accent)
            else if (arch.isEmpty()) Text("Историй пока нет", color = C.muted, modifier = Modifier.padding(24.dp))
            else LazyVerticalGrid(GridCells.Fixed(3), modifier = Modifier.fillMaxSize().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a tile passes the archived item to openArchivedStory.
                itemsIndexed(arch) { _, item ->
                    // плитка 3:4 с превью и бейджем (📌 / +24ч)
                    val pinned = item.pinned == true
                    // A story past its day shows as expired.
                    val expired = item.expired
                    Box(
                        Modifier.aspectRatio(3f / 4f).clip(RoundedCornerShape(10.dp)).background(C.card)
                            .then(if (pinned) Modifier.border(2.dp, C.accent, RoundedCornerShape(10.dp)) else Modifier)
                            .clickable { vm.openArchivedStory(item) },
                    ) {
                        // A video uses its thumb and falls back to the file URL when there is no
                        // thumb, unlike storyThumb, which gives null in that case. The path is
                        // appended to serverOrigin.
                        AsyncImage(
                            model = item.attachment?.let { raw -> serverOrigin(LocalContext.current) + (if (raw.isVideo) (raw.thumb ?: raw.url) else raw.url) },
                            contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop, alignment = Alignment.Center,
                        )
                        // Badge precedence is pinned, then expired, then "+24ч". A tile shows at
                        // most one badge.
                        if (pinned) Text("📌", fontSize = 13.sp, color = Color.White, modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
                            .background(Color.Black.copy(0.45f), RoundedCornerShape(6.dp)).padding(horizontal = 5.dp))
                        else if (expired) Text("+24ч", fontSize = 13.sp, color = Color.White, modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
                            .background(Color.Black.copy(0.45f), RoundedCornerShape(6.dp)).padding(horizontal = 5.dp))
                        else if (vm.isDayOldForMode(item, me)) Text("+24ч", fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = Color.White,
                            modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp).background(Color.Black.copy(0.45f), RoundedCornerShape(6.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                }
            }
        }
        // The confirmation is drawn inside the archive Dialog, so it layers above it. Only the
        // confirm button calls setStoryArchive(false), and every other exit leaves saving on.
        if (confirmOff) AlertDialog(onDismissRequest = { confirmOff = false },
            confirmButton = { TextButton({ vm.setStoryArchive(false); confirmOff = false }) { Text("Отключить сохранение", color = Color(0xFFFF6161)) } },
            dismissButton = { TextButton({ confirmOff = false }) { Text("Отмена") } },
            title = { Text("Отключить сохранение историй?") },
            text = { Text("Уже сохранённые останутся в архиве, новые сохраняться не будут. Удалить архив можно поштучно тапом по плитке.", color = C.muted, fontSize = 14.sp) },
            containerColor = C.card)
    }
}

/** Оболочка: диалог пароля переноса, просмотр фото и архив историй */
@Composable
fun TransferPhotosArchiveDialogs(vm: AppViewModel) {
    // Composed first, then the viewer and the archive. When more than one is open, the later ones
    // are composed after it.
    TransferPasswordDialog(vm)
    // Each of these draws nothing unless its open state is set.
    PhotosViewer(vm)
    StoryArchiveDialog(vm)
}
