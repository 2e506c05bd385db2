/*
 * Draws the group-call UI in Compose: a banner above a chat that either joins the call running
 * there or reopens the user's own minimized call, and a full-screen overlay with a participant
 * grid and control buttons. The overlay reads call state from AppViewModel and hands each
 * participant to a tile, which shows either live video or an avatar. A video tile creates a
 * SurfaceViewRenderer on the engine's shared EGL context and points that participant's ProxySink
 * at it. The sink is detached and the renderer released when the tile leaves composition or its
 * key changes. Every button calls back into the view model.
 */
package ru.velbevan.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.GcParticipant
import ru.velbevan.app.ProxySink
import ru.velbevan.app.R
import ru.velbevan.app.User

private val GcBg = Color(0xFF0B1119)
private val GcTile = Color(0xFF1A2534)

/** Баннер активного группового звонка поверх чата. */
@Composable
fun GroupCallBar(model: AppViewModel, chatId: Int) {
    // Nothing is drawn when this chat has no entry in gcalls.
    val info = model.gcalls[chatId] ?: return
    val inThis = model.gcall?.id == info.id
    // The banner hides only when the user is in this very call and it is expanded; a minimized own
    // call or someone else's call still shows it.
    if (inThis && !model.gcMinimized) return
    val count = info.participants.size
    // The transition runs whether or not it is used; the dot's alpha swings from 1 to 0.35 over
    // 700 ms and back, and is applied only when callAnimations is on.
    val pulse = rememberInfiniteTransition("gcb").animateFloat(
        1f, 0.35f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "a"
    )
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF34C759).copy(alpha = 0.14f))
                // В своём (свёрнутом) звонке баннер разворачивает его, иначе входит в звонок.
                .clickable { if (inThis) model.gcMinimized = false else model.joinGroupCall(chatId) }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // пульсирующая точка «идёт звонок»
            val alpha = if (AppSettings.callAnimations) pulse.value else 1f
            Box(Modifier.size(9.dp).alpha(alpha).clip(CircleShape).background(Color(0xFF34C759)))
            Spacer(Modifier.width(10.dp))
            val chat = model.chats[chatId]
            val isChan = chat?.isChannel == true
            val lis = info.participants.count { it.listener }
            // A channel counts only listeners and picks the Russian plural ending from the last
            // digits: 21 gives "зритель", 3 gives "зрителя", and 12 or 15 give "зрителей".
            val who = if (isChan) "$lis зрител" + when {
                lis % 10 == 1 && lis % 100 != 11 -> "ь"
                lis % 10 in 2..4 && (lis % 100 !in 12..14) -> "я"
                else -> "ей"
            } else "$count участник" + when {
                // The same rule applies to the whole participant count: 1 gives "участник", 22
                // gives "участника", and 11 gives "участников".
                count % 10 == 1 && count % 100 != 11 -> ""
                count % 10 in 2..4 && (count % 100 !in 12..14) -> "а"
                else -> "ов"
            }
            val head = if (isChan) "Идёт трансляция" else "Идёт групповой звонок"
            // Inside this call the subtitle offers a way back instead of the headcount.
            val sub = if (inThis) (if (isChan) "Вы на трансляции · вернуться" else "Вы в звонке · вернуться") else "$head · $who"
            Text(
                sub,
                Modifier.weight(1f), color = C.text, fontSize = 14.sp,
            )
            Text(
                if (inThis) "Открыть" else if (isChan) "Смотреть" else "Войти",
                color = Color(0xFF34C759), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(color = C.hair)
    }
}

/** Полноэкранный оверлей активного группового звонка с сеткой участников.
 *  Берёт звонок из model.gcall. */
@Composable
fun GroupCallOverlay(model: AppViewModel) {
    // The overlay is drawn only while there is an active call; it does not check gcMinimized
    // itself.
    val call = model.gcall ?: return
    val me = model.me
    val chat = model.chats[call.chatId]
    // читаем версию, чтобы перерисовываться при смене раскладки/состояния
    @Suppress("UNUSED_VARIABLE") val v = model.gcVersion
    Column(
        Modifier.fillMaxSize().background(GcBg).statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // верхняя панель: свернуть + заголовок
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Minimizing only sets the flag and keeps the call running, so GroupCallBar then shows
            // the return banner for this chat.
            RoundIcon(R.drawable.ic_arrow_down, Color.White, onClick = { model.gcMinimized = true })
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(chat?.title ?: "Групповой звонок", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                val sub = if (chat?.isChannel == true) {
                    // A channel header shows the listener count, and other chats show the total
                    // participant count.
                    val lis = call.participants.count { it.listener }
                    "Трансляция · 👁 $lis"
                } else "${call.participants.size} из 8 участников"
                Text(sub, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            }
        }

        // сетка участников
        // В канале в сетку берём только участников, не зрителей.
        val participants = if (chat?.isChannel == true)
            // Listeners are left out of a channel's grid, so the tiles can number fewer than the
            // header count.
            call.participants.filter { !it.listener } else call.participants
        // эвристика: 1 участник — на весь экран, иначе 2 в ряд
        val perRow = if (participants.size <= 1) 1 else 2
        val rows = participants.chunked(perRow)
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each row has weight 1, so the rows share the grid height equally.
            rows.forEach { row ->
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (p in row) {
                        // When me is null, no tile is treated as the user's own.
                        val isMe = me != null && p.userId == me.id
                        // Another user's profile comes from the loaded member list of the call's
                        // chat; if it is missing, user stays null and the tile falls back to
                        // memberName.
                        val user: User? = when {
                            isMe -> me
                            else -> model.members[call.chatId]
                                ?.firstOrNull { it.user.id == p.userId }?.user
                        }
                        GcTileView(
                            model, p, user, isMe,
                            Modifier.weight(1f).fillMaxSize(),
                        )
                    }
                    // выравнивание последней неполной строки
                    if (row.size < perRow) Spacer(Modifier.weight(1f))
                }
            }
        }

        // нижние кнопки управления
        Row(
            Modifier.fillMaxWidth().padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
        ) {
            // слушателю трансляции кнопки микрофона и камеры не показываем
            if (!model.gcListener) {
                // GcButton highlights when "on" is true. For the microphone that means muted, and
                // for the camera it means enabled.
                GcButton(if (model.gcMuted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                    "Микрофон", model.gcMuted) { model.gcToggleMic() }
                GcButton(if (model.gcCamera) R.drawable.ic_videocam else R.drawable.ic_videocam_off,
                    "Камера", model.gcCamera) { model.gcToggleCamera() }
            }
            // The switch button depends only on gcCamera, not on the listener check above.
            if (model.gcCamera) {
                GcButton(R.drawable.ic_switch_camera, "Повернуть", false) { model.gcSwitchCamera() }
            }
            // Leave is always shown and gets the ending style.
            GcButton(R.drawable.ic_call_end, "Выйти", false, ending = true) { model.leaveGroupCall() }
        }
    }
}

@Composable
private fun GcTileView(
    model: AppViewModel,
    p: GcParticipant,
    user: User?,
    isMe: Boolean,
    modifier: Modifier,
) {
    val engine = model.gcEngine
    // Own video follows the local camera flag; a remote tile shows video when the peer sends
    // either camera video or a screen share.
    val withVideo = if (isMe) model.gcCamera else (p.video || p.screen)
    // соединение участника (не себя): до CONNECTED показываем «соединение…»
    val connecting = !isMe && model.gcPeerStates[p.userId] != "CONNECTED"
    Box(
        modifier.clip(RoundedCornerShape(16.dp)).background(GcTile),
        contentAlignment = Alignment.Center,
    ) {
        // Without an engine there is no sink; a remote sink from sinkOf may be missing, and then
        // the avatar is shown instead.
        val sink = when {
            engine == null -> null
            isMe -> engine.localSink
            else -> engine.sinkOf(p.userId)
        }
        if (withVideo && engine != null && sink != null) {
            // The key includes gcVersion, so each version bump rebuilds the renderer of every
            // video tile and rebinds its sink.
            GcVideo(engine.egl.eglBaseContext, sink, isMe, key = "${p.userId}-${model.gcVersion}")
        } else {
            // With no loaded profile, a minimal User is built from the id and the member name;
            // chat id 0 is used if gcall is null.
            val u = user ?: User(p.userId, model.memberName(model.gcall?.chatId ?: 0, p.userId))
            Avatar(u, 76.dp, false)
        }
        // подпись с именем и индикаторами микрофона/состояния
        val name = (if (isMe) "Вы" else user?.let { model.displayName(it) }
            ?: model.memberName(model.gcall?.chatId ?: 0, p.userId)) +
            (if (p.audio) "" else " 🔇") +
            (if (p.screen) " · экран" else "") +
            (if (connecting) " · соединение…" else "")
        // The suffixes stack, so a muted, screen-sharing peer who is still connecting reads "Name
        // 🔇 · экран · соединение…".
        Text(
            name,
            Modifier.align(Alignment.BottomStart).padding(8.dp)
                .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White, fontSize = 13.sp,
        )
    }
}

/** SurfaceViewRenderer с подключением своего ProxySink. */
@Composable
private fun GcVideo(
    eglCtx: EglBase.Context,
    sink: ProxySink,
    isLocal: Boolean,
    key: String,
) {
    val ctx = LocalContext.current
    // ключ по участнику/раскладке: при смене ключа создаётся новый renderer,
    // а DisposableEffect переподключает ему sink
    val renderer = remember(key) {
        // The renderer must be initialised on the shared EGL context before frames reach it. Only
        // the local preview is mirrored, and aspect-fill crops the frame to the tile.
        SurfaceViewRenderer(ctx).apply {
            init(eglCtx, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(true)
            setMirror(isLocal)
        }
    }
    // Keyed on renderer and sink, so a new pair runs this effect again after the old one is
    // disposed.
    DisposableEffect(renderer, sink) {
        sink.target = renderer
        onDispose {
            // The sink is cleared only if it still targets this renderer, so a renderer that has
            // since taken the sink stays attached; errors thrown by release are swallowed.
            if (sink.target === renderer) sink.target = null
            runCatching { renderer.release() }
        }
    }
    // AndroidView calls its factory only once, so key(renderer) forces a new view whenever the
    // renderer is replaced.
    key(renderer) { AndroidView(factory = { renderer }, modifier = Modifier.fillMaxSize()) }
}

@Composable
private fun GcButton(icon: Int, label: String, on: Boolean, ending: Boolean = false, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // ending takes precedence over on.
        val bg = when {
            ending -> Color(0xFFFF3B30)
            on -> Color.White
            else -> Color.White.copy(alpha = 0.14f)
        }
        // A highlighted white button gets a dark icon; every other state, including ending, uses a
        // white icon.
        Box(
            Modifier.size(58.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Ico(icon, if (on && !ending) GcBg else Color.White, 26.dp) }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
    }
}
