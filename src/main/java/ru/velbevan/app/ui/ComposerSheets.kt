/*
 * Builds two attachment-menu bottom sheets: a poll or quiz composer and a location picker, plus a
 * suspend helper that fetches one location fix. Each sheet draws only while its open flag on the
 * view model is set. Form state lives in remember, so it resets whenever the sheet leaves
 * composition. Finished data goes to a view model send call. The location sheet asks for fine
 * location permission when it is missing, then calls currentLocation once per change of the
 * granted flag. It reuses that single fix for both the one-time send and the timed live-sharing
 * options.
 */
package ru.velbevan.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import kotlin.jvm.internal.Ref

// ── Опрос и геопозиция из меню вложений ──────────────────────────────────────

@Composable
fun PollComposerSheet(vm: AppViewModel) {
    // Returning before any remember call means closing the sheet drops the draft, so reopening
    // starts with an empty question and two blank options.
    if (!vm.pollOpen) return
    var question by remember { mutableStateOf("") }
    val options = remember { mutableStateListOf("", "") }
    var anonymous by remember { mutableStateOf(true) }
    var multiple by remember { mutableStateOf(false) }
    var quiz by remember { mutableStateOf(false) }
    var correct by remember { mutableStateOf<Int?>(null) }
    var explanation by remember { mutableStateOf("") }
    // Trimmed, non-empty options. With options "a", " ", "b" this gives two entries, which meets
    // the two-option minimum.
    val filled = options.map { it.trim() }.filter { it.isNotEmpty() }
    // In quiz mode a correct index must be picked and must point at a non-blank option. For
    // example, options "a", "", "c" with correct = 1 fail here even though the question is set and
    // two options are filled.
    val canSend = question.isNotBlank() && filled.size >= 2 && (!quiz || correct?.let { options.getOrNull(it)?.isNotBlank() } == true)
    AppBottomSheet(if (quiz) "Новая викторина" else "Новый опрос", tall = true, onDismiss = { vm.pollOpen = false }) {
        // The form scrolls inside a weighted column, so the send button below it keeps its place
        // at the bottom of the sheet.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Input past 255 characters is cut rather than rejected. Options are capped at 100
            // characters and the explanation at 200 in the same way.
            CardBox { CellField("Вопрос", question, { question = it.take(255) }, "Задайте вопрос") }
            CardTitle("Варианты ответа")
            CardBox {
                options.forEachIndexed { i, o ->
                    if (i > 0) RowDivider(16.dp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The radio column exists only in quiz mode. Tapping it stores the
                        // option's position, not its text.
                        if (quiz) Row(Modifier.padding(start = 16.dp).clickable { correct = i }) { Radio(correct == i) }
                        Column(Modifier.weight(1f)) { CellField("Вариант ${i + 1}", o, { options[i] = it.take(100) }, "Вариант") }
                        if (options.size > 2) RoundIcon(R.drawable.ic_close, C.muted, 18.dp) {
                            options.removeAt(i)
                            // Keeps the correct mark on the same option after a removal. With i =
                            // 1, correct = 3 becomes 2, correct = 1 is cleared, and correct = 0
                            // stays.
                            correct = correct?.let { c -> if (c == i) null else if (c > i) c - 1 else c }
                        }
                    }
                }
                // At most ten options can be added, and the remove icons appear only while there
                // are more than two.
                if (options.size < 10) {
                    RowDivider(16.dp)
                    SettingsRow("Добавить вариант", color = C.accentText) { options.add("") }
                }
            }
            CardTitle("Настройки")
            CardBox {
                SwitchRow("Анонимное голосование", null, anonymous) { anonymous = it }
                RowDivider(16.dp)
                // Multiple answers and quiz mode exclude each other. Turning one on turns the
                // other off, and this switch shows as off while quiz is on.
                SwitchRow("Несколько ответов", null, multiple && !quiz) { multiple = it; if (it) quiz = false }
                RowDivider(16.dp)
                SwitchRow("Режим викторины", "Один правильный ответ", quiz) { quiz = it; if (it) multiple = false }
            }
            if (quiz) {
                CardTitle("Пояснение")
                CardBox { CellField("Покажется после ответа", explanation, { explanation = it.take(200) }, "Необязательно") }
            }
        }
        Spacer(Modifier.height(8.dp))
        PrimaryButton("Отправить", canSend) {
            // Правильный вариант считается среди непустых, в том порядке, в каком их отправим.
            val kept = options.withIndex().filter { it.value.isNotBlank() }
            // With options "a", "", "c" and correct = 2, kept holds original indices 0 and 2, so
            // the sent index is 1. If the marked option is blank, indexOfFirst gives -1 and the
            // index becomes null.
            val c = if (quiz) kept.indexOfFirst { it.index == correct }.takeIf { it >= 0 } else null
            // Multiple answers are forced off for quizzes, and a blank explanation is sent as
            // null.
            vm.sendPoll(question.trim(), kept.map { it.value.trim() }, anonymous, multiple && !quiz, quiz, c, explanation.trim().ifEmpty { null })
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Live-sharing durations in seconds, paired with their labels. The seconds go straight to
 * sendLocation, while the one-time send passes 0 instead.
 */
private val liveOptions = listOf(15 * 60 to "15 минут", 60 * 60 to "1 час", 8 * 60 * 60 to "8 часов")

@Composable
fun LocationSheet(vm: AppViewModel) {
    if (!vm.locationOpen) return
    val ctx = LocalContext.current
    // The permission state is read once here. Later changes arrive only through the launcher
    // result.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var loc by remember { mutableStateOf<Location?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Keyed on granted. Without permission the effect launches the system request and stops. When
    // the result turns granted to true, the effect restarts and looks up the location. A refusal
    // leaves the key unchanged, so the request is not launched again while the sheet stays open.
    LaunchedEffect(granted) {
        if (!granted) { launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION); return@LaunchedEffect }
        searching = true
        // This can take up to 20 seconds, and the "searching" text shows meanwhile. A null result
        // falls through to the failure text.
        loc = currentLocation(ctx)
        searching = false
    }
    // Live sharing counts only when its first element equals the open chat id, so sharing in
    // another chat still shows the duration options here.
    val live = vm.liveLocation?.takeIf { it.first == vm.activeChatId }
    AppBottomSheet("Геопозиция", onDismiss = { vm.locationOpen = false }) {
        val l = loc
        Text(
            when {
                !granted -> "Нужен доступ к геопозиции"
                // Five decimals and whole metres. A fix at 1.234567, 2.345678 with 12.8 m accuracy
                // reads "1.23457, 2.34568 · точность 12 м".
                l != null -> "%.5f, %.5f · точность %d м".format(l.latitude, l.longitude, l.accuracy.toInt())
                searching -> "Определяем местоположение…"
                else -> "Не удалось определить местоположение"
            },
            color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp),
        )
        CardBox {
            SettingsRow("Отправить мою геопозицию", R.drawable.ic_location, IconColors.Green, subtitle = l?.let { "точность ${it.accuracy.toInt()} м" }) {
                // The tap does nothing until a fix exists. A duration of 0 marks a single point
                // rather than a broadcast.
                if (l != null) vm.sendLocation(l.latitude, l.longitude, 0)
            }
        }
        CardTitle("Транслировать геопозицию")
        CardBox {
            if (live != null) {
                SettingsRow("Остановить трансляцию", color = C.danger) { vm.stopLiveLocation() }
            } else liveOptions.forEachIndexed { i, (sec, label) ->
                if (i > 0) RowDivider(16.dp)
                // Like the single send, each duration row is inert until a fix is available.
                SettingsRow(label, value = "›") { if (l != null) vm.sendLocation(l.latitude, l.longitude, sec) }
            }
        }
        CardNote("Собеседники будут видеть, где вы, пока идёт трансляция.")
        Spacer(Modifier.width(1.dp).height(16.dp))
    }
}

/** Одна точка от GPS или сети; null — нет доступа, провайдера или ответа за 20 с. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(ctx: Context): Location? = coroutineScope {
    // Every early exit returns null: no LocationManager, no fine permission, or neither GPS nor
    // network enabled. GPS is tried first, and an exception from isProviderEnabled counts as
    // disabled.
    val manager = ctx.getSystemService(LocationManager::class.java) ?: return@coroutineScope null
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return@coroutineScope null
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) } ?: return@coroutineScope null
    // Waits up to 20 seconds for an update delivered on the main looper. The cancellation handler
    // is registered before requestLocationUpdates, so it runs on a timeout or when the caller is
    // cancelled.
    withTimeoutOrNull(20_000) {
        suspendCancellableCoroutine { cont ->
            val listener = CurrentLocationListener(Ref.BooleanRef(), cont, manager)
            cont.invokeOnCancellation(LocationCancelHandler(this@coroutineScope, manager, listener))
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }
    } ?: runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
}
