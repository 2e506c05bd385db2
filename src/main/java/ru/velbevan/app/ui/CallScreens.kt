/*
 * Draws the full-screen call UI and the recent-calls tab, reading all call state from AppViewModel
 * and sending every user action back to it. CallOverlay works out which video goes full screen and
 * which in a movable mini tile, builds the status line and picks the button set: answer or decline
 * while ringing, media toggles afterwards. VideoView wraps a WebRTC SurfaceViewRenderer that is
 * tied to the current call engine and attached to either its local or its remote sink. CallsScreen
 * loads the call history on entry, can filter it to missed incoming calls, and shows each entry as
 * a CallRow that opens the chat or calls back.
 */
package ru.velbevan.app.ui

import android.app.Activity
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.CallInfo
import ru.velbevan.app.R

/**
 * Shows nothing while there is no call engine. Otherwise it keeps one renderer per engine instance
 * and binds it to the engine's local or remote sink only while it is in the composition.
 */
@Composable
private fun VideoView(model: AppViewModel, local: Boolean, mirror: Boolean, overlay: Boolean, modifier: Modifier) {
    val e = model.callEngine ?: return
    model.engineVersion  // пересоздаём рендерер вместе с движком
    val ctx = LocalContext.current
    // Keyed on the engine, so a new engine gets a fresh renderer initialised with that engine's
    // EGL context. A renderer bound to a previous engine's context is never reused.
    val view = remember(e) {
        SurfaceViewRenderer(ctx).apply {
            init(e.egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(true)
            // Only the mini tile sets this. It places its surface above the full-screen video
            // surface so the small tile stays visible over the large one.
            if (overlay) setZOrderMediaOverlay(true)
        }
    }
    // Re-runs when the view or the local/remote choice changes. The old sink's target is cleared
    // on dispose, so a sink never keeps drawing into a view that has left the screen.
    DisposableEffect(view, local) {
        val sink = if (local) e.localSink else e.remoteSink
        sink.target = view
        onDispose { sink.target = null }
    }
    // The factory hands back the remembered view rather than making a new one. The update block
    // runs again on recomposition, so a change of mirror reaches the view without recreating it.
    AndroidView(factory = { view }, modifier = modifier, update = { it.setMirror(mirror) })
}

/**
 * Returns early when there is no call. Every label, video layout and button below is recomputed
 * from the view model's call fields on each recomposition.
 */
@Composable
fun CallOverlay(vm: AppViewModel) {
    val call = vm.call ?: return
    val ctx = LocalContext.current
    // Запрос системного разрешения на захват экрана — только в момент начала демонстрации.
    val projectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data
        // A cancelled system dialog, or a result without data, leaves sharing off. The share only
        // starts with the granted intent.
        if (res.resultCode == Activity.RESULT_OK && data != null) vm.startScreenShare(data)
    }
    // «Входящий»: звонок не наш, мы в него ещё не вошли и он не завершён.
    val ringingIncoming = !call.outgoing && !vm.callJoined && vm.callEndText == null
    // Тик таймера разговора: обновляет надпись «мм:сс», пока звонок соединён.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val connected = vm.callConnected
    // The effect restarts whenever the connected flag changes. The loop updates nowMs once a
    // second while the call stays connected and ends on its first check after disconnect, which
    // stops the timer label.
    LaunchedEffect(connected) {
        while (vm.callConnected) {
            nowMs.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    val isVideoCall = call.video
    // Надпись под именем: завершился — причина; входящий — тип вызова; соединён — таймер;
    // иначе — «Соединение…/Видеовызов…/Вызов…».
    val statusLabel: String = when {
        // An end reason takes priority over every other state, so a finished call keeps showing
        // its reason even if other flags are still set.
        vm.callEndText != null     -> vm.callEndText ?: ""
        ringingIncoming            -> if (isVideoCall) "Входящий видеозвонок" else "Входящий звонок"
        vm.callConnected           -> {
            // Отсчёт от answered_at, а без него — от текущего момента.
            val callTimeMs = Fmt.parse(call.answeredAt)?.toInstant()?.toEpochMilli() ?: nowMs.longValue
            // Elapsed whole seconds are split into minutes and seconds. For example, 125000 ms
            // after the answer time gives 125 s, then 2 to 5, shown as "2:05". A clock running
            // behind the answer time gives a negative value, which is clamped to "0:00".
            with((((nowMs.longValue - callTimeMs) / 1000).coerceAtLeast(0)).let { it / 60 to it % 60 }) { "%d:%02d".format(first, second) }
        }
        // Covers a call that is active on the server but not yet connected locally.
        call.status == "active"    -> "Соединение…"
        isVideoCall                -> "Видеовызов…"
        else                       -> "Вызов…"
    }

    val e = vm.callEngine
    // Видео показываем только при живом движке и незавершённом звонке.
    val hasRemote = vm.peerCamera && e != null && vm.callEndText == null
    val hasLocal = vm.callCamera && e != null && vm.callEndText == null
    // Оба видео → «картинка в картинке»: по умолчанию крупно собеседник, мини-тайлом я.
    // Тап по мини-тайлу переставляет большое и малое (swapped).
    var swapped by remember { mutableStateOf(false) }
    // С видео тап по экрану прячет/показывает интерфейс звонка.
    var uiVisible by remember { mutableStateOf(true) }
    // Own video goes full screen when there is no peer video, or when the user has swapped the
    // tiles. For example, with both cameras on and swapped false, localBig is false and showPip is
    // true, so the peer fills the screen and own video sits in the tile.
    val localBig = hasLocal && (!hasRemote || swapped)
    // showPip and pipSwapPeer can never both be true, because they differ only in swapped. The
    // mini tile therefore shows exactly one stream.
    val showPip = hasLocal && hasRemote && !swapped   // собеседник крупно, я — мини
    val pipSwapPeer = hasLocal && hasRemote && swapped // я крупно, собеседник — мини

    // The shared interaction source together with indication = null makes the background tap
    // invisible: it has no ripple.
    val tapSrc = remember { MutableInteractionSource() }
    Box(
        Modifier.fillMaxSize().background(
            brush = Brush.verticalGradient(listOf(Color(0xFF1B3A5C), Color(0xFF0E1A28)))
        ).clickable(interactionSource = tapSrc, indication = null) {
            // Without any video the tap does nothing, so the interface cannot be hidden on the
            // avatar screen.
            if (hasRemote || hasLocal) uiVisible = !uiVisible
        },
    ) {
        // Одно видео на весь экран: либо собеседник, либо я (если у собеседника камеры нет или тайлы переставлены).
        if (hasRemote && !localBig) VideoView(vm, local = false, mirror = false, overlay = false, Modifier.fillMaxSize())
        else if (localBig) VideoView(vm, local = true, mirror = e?.frontCamera == true, overlay = false, Modifier.fillMaxSize())

        // Верхний инфо-блок: аватар (когда видео нет), имя, статус, метки; с видео прячется тапом по экрану.
        if ((!hasRemote && !hasLocal) || uiVisible) Column(
            Modifier.fillMaxWidth()
                .then(if (hasRemote || hasLocal) Modifier.background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent))) else Modifier)
                .padding(top = if (hasRemote || hasLocal) 40.dp else 96.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Без видео — аватар с пульсирующим кругом.
            if (!hasRemote && !hasLocal) {
                // The ring behind the avatar only appears when call animations are enabled in
                // settings.
                Box(contentAlignment = Alignment.Center) {
                    if (AppSettings.callAnimations) {
                        val inf = rememberInfiniteTransition(label = "cp")
                        // Scale runs from 1 to 1.4 over 1700 ms and then jumps back. Alpha (1.4 −
                        // s) × 0.45 fades the ring from 0.18 at full size 1 to 0 at 1.4, so it
                        // vanishes at its widest.
                        val s by inf.animateFloat(1f, 1.4f, infiniteRepeatable(tween(1700), RepeatMode.Restart), label = "s")
                        Box(Modifier.size(132.dp).graphicsLayer { scaleX = s; scaleY = s }
                            .clip(CircleShape).background(Color.White.copy(alpha = (1.4f - s) * 0.45f)))
                    }
                    Avatar(call.peer, 132.dp, false)
                }
                Spacer(Modifier.height(22.dp))
            }
            Text(
                vm.callTitle(call),
                color = Color.White,
                // С видео имя компактнее, без видео — крупно.
                fontSize = if (hasRemote || hasLocal) 22.sp else 28.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            // The status line below can be an end reason, a ringing label, a timer or a progress
            // text, in that order of priority.
            Spacer(Modifier.height(6.dp))
            Text(statusLabel, color = Color.White.copy(alpha = 0.75f), fontSize = 16.sp)
            // Идёт демонстрация экрана.
            if (vm.callScreen) Text(
                "📱 Собеседник видит ваш экран",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Своя камера включена, а камера собеседника — нет.
            if (vm.callConnected && hasLocal && !vm.peerCamera) Text(
                "Камера собеседника выключена",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Мини-тайл «картинка в картинке» сверху справа: перетаскивается, тап меняет местами
        // большое и малое видео.
        if (showPip || pipSwapPeer) {
            // The offsets are pixel deltas added on top of the corner placement. They are
            // remembered inside this branch, so they survive a tile swap but reset once the tile
            // leaves the composition.
            val offX = remember { mutableFloatStateOf(0f) }
            val offY = remember { mutableFloatStateOf(0f) }
            // In the normal layout the tile shows own video. After a swap it shows the peer, and
            // only own front-camera video is mirrored.
            VideoView(
                vm, local = showPip, mirror = showPip && e?.frontCamera == true, overlay = true,
                Modifier.align(Alignment.TopEnd)
                    .padding(top = 48.dp, end = 14.dp)
                    .offset { IntOffset(offX.floatValue.toInt(), offY.floatValue.toInt()) }
                    .size(width = 112.dp, height = 160.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .pointerInput(Unit) {
                        // Consuming each change keeps the drag from also reaching the tap
                        // handlers. Each movement delta is added to the running offset.
                        detectDragGestures { change, drag ->
                            change.consume()
                            offX.floatValue += drag.x
                            offY.floatValue += drag.y
                        }
                    }
                    .clickable { swapped = !swapped },
            )
        }

        // Нижние кнопки; с видео — на градиенте для читаемости.
        if ((!hasRemote && !hasLocal) || uiVisible) Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .then(if (hasRemote || hasLocal) Modifier.background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)))) else Modifier)
                .padding(top = 20.dp, bottom = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Кнопки равномерно по всей ширине.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
            ) {
                // While ringing only decline and answer are offered. A video call lets the user
                // answer with voice only or with video.
                if (ringingIncoming) {
                    CallButton(R.drawable.ic_call_end, "Отклонить", Color(0xFFFF3B30)) { vm.declineCall() }
                    if (isVideoCall) {
                        CallButton(R.drawable.ic_call, "Голосом", Color(0xFF34C759)) { vm.acceptCall(false) }
                        CallButton(R.drawable.ic_videocam, "С видео", Color(0xFF34C759)) { vm.acceptCall(true) }
                    } else {
                        CallButton(R.drawable.ic_call, "Ответить", Color(0xFF34C759)) { vm.acceptCall() }
                    }
                } else {
                    // Камера/Динамик/Экран/Микрофон — переключатели с подсветкой включённого
                    // состояния; «Повернуть» вместо «Динамика», пока камера включена.
                    CallButton(
                        if (vm.callCamera) R.drawable.ic_videocam else R.drawable.ic_videocam_off,
                        "Камера",
                        if (vm.callCamera) Color.White else Color.White.copy(alpha = 0.18f),
                        if (vm.callCamera) Color(0xFF1B3A5C) else Color.White,
                    ) { vm.toggleCamera() }
                    // While the camera is on, the second slot switches cameras instead of toggling
                    // the speaker. The row therefore always has the same number of buttons before
                    // connection.
                    if (vm.callCamera) {
                        CallButton(R.drawable.ic_switch_camera, "Повернуть", Color.White.copy(alpha = 0.18f)) { vm.switchCamera() }
                    } else {
                        CallButton(
                            R.drawable.ic_volume_up, "Динамик",
                            if (vm.callSpeaker) Color.White else Color.White.copy(alpha = 0.18f),
                            if (vm.callSpeaker) Color(0xFF1B3A5C) else Color.White,
                        ) { vm.toggleSpeaker() }
                    }
                    // Screen sharing is offered only once connected. Starting it asks the system
                    // for a capture intent, and the grant comes back through projectionLauncher
                    // above. Stopping it goes straight to the view model.
                    if (vm.callConnected) CallButton(
                        R.drawable.ic_devices, if (vm.callScreen) "Стоп" else "Экран",
                        if (vm.callScreen) Color.White else Color.White.copy(alpha = 0.18f),
                        if (vm.callScreen) Color(0xFF1B3A5C) else Color.White,
                    ) {
                        // If the projection service is not available, the tap does nothing.
                        if (vm.callScreen) vm.stopScreenShare()
                        else ctx.getSystemService(MediaProjectionManager::class.java)
                            ?.let { projectionLauncher.launch(it.createScreenCaptureIntent()) }
                    }
                    CallButton(
                        if (vm.callMuted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                        "Микрофон",
                        if (vm.callMuted) Color.White else Color.White.copy(alpha = 0.18f),
                        if (vm.callMuted) Color(0xFF1B3A5C) else Color.White,
                    ) { vm.toggleMute() }
                    CallButton(R.drawable.ic_call_end, "Завершить", Color(0xFFFF3B30)) {
                        // Once the call has an end reason, further taps on the button are ignored,
                        // so hangup is not sent twice.
                        if (vm.callEndText == null) vm.hangupCall()
                    }
                }
            }
        }
    }
}

/**
 * Draws a round tappable icon button with a caption under it. Only the circle reacts to taps; the
 * label does not.
 */
@Composable
private fun CallButton(
    icon: Int,
    label: String,
    bg: Color,
    tint: Color = Color.White,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(62.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Ico(icon, tint, 30.dp)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
}

// ---------- Вкладка «Звонки» ----------

@Composable
fun CallsScreen(vm: AppViewModel) {
    // rememberSaveable keeps the chosen tab through configuration changes. Index 1 switches the
    // list to the missed filter below.
    var tab by rememberSaveable { mutableIntStateOf(0) } // 0 — все, 1 — пропущенные
    // Список загружается при открытии вкладки; значок обновления перечитывает его.
    LaunchedEffect(Unit) { vm.openRecentCalls() }
    Column(Modifier.fillMaxSize().background(C.bg), horizontalAlignment = Alignment.Start) {
        TopBar("Звонки", right = {
            RoundIcon(R.drawable.ic_refresh, C.text) { vm.openRecentCalls() }
        })
        Pills(listOf("Все" to 0, "Пропущенные" to 0), tab, { tab = it }, Modifier.padding(bottom = 6.dp))
        val all = vm.recentCalls
        // The missed filter keeps only incoming calls whose status is missed or cancelled. It
        // works on the latest list, so a reload updates it too.
        val calls = if (tab == 1) all?.filter { !it.outgoing && it.status in setOf("missed", "cancelled") } else all
        when {
            // A null list means it has not loaded yet and shows a spinner. An empty list instead
            // shows a message that depends on the tab.
            calls == null -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.accent)
            }
            calls.isEmpty() -> CenterNote(
                if (tab == 1) "Пропущенных звонков нет"
                else "Звонков пока нет. Позвонить можно из чата — значок трубки вверху.",
            )
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = navSpace + 8.dp)) {
                // Keying rows by call id keeps each row's identity when the list reloads or the
                // filter changes.
                items(calls, key = { it.id }) { call -> CallRow(vm, call) }
            }
        }
    }
}

@Composable
internal fun CallRow(vm: AppViewModel, call: CallInfo) {
    // An incoming call with status missed, declined or busy is marked as missed. This drives the
    // danger colour of both the name and the arrow.
    val missed = !call.outgoing && call.status in setOf("missed", "declined", "busy")
    Row(
        Modifier.fillMaxWidth()
            .clickable { vm.openChat(call.chatId) }
            .padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(call.peer, 50.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                vm.callTitle(call),
                color = if (missed) C.danger else C.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The wording depends on direction as well as status. For example, an outgoing video
            // call with status ended and duration 125 gives "📹 Outgoing · 2:05" (shown in the
            // app's Russian text). Any status not listed is shown as an ongoing call.
            val what = when (call.status) {
                "missed" -> if (call.outgoing) "Не ответили" else "Пропущенный"
                "declined" -> if (call.outgoing) "Отклонён" else "Вы отклонили"
                "busy" -> "Занято"
                "cancelled" -> if (call.outgoing) "Отменён" else "Пропущенный"
                "ended" -> "${if (call.video) "📹 " else ""}${if (call.outgoing) "Исходящий" else "Входящий"} · ${"%d:%02d".format(call.duration / 60, call.duration % 60)}"
                else -> "Идёт звонок"
            }
            // The arrow uses the danger colour for missed calls, a different colour for ended
            // calls, and a muted colour otherwise.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Направление звонка стрелкой (исходящий/входящий).
                Text(
                    if (call.outgoing) "↗" else "↙",
                    color = if (missed) C.danger
                        else if (call.status == "ended") C.online else C.muted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "$what · ${Fmt.listTime(call.createdAt)}",
                    color = C.muted,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
        // Calling back reuses the chat id and the video flag of the past call, so a video call is
        // returned as video.
        RoundIcon(
            if (call.video) R.drawable.ic_videocam else R.drawable.ic_call,
            C.accentText,
        ) { vm.startCall(call.chatId, call.video) }
    }
}
