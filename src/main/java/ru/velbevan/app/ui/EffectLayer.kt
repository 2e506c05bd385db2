/*
 * Plays a one-shot full-screen emoji burst for the newest effect message in the open chat. The
 * message is skipped if it is older than a minute or its key is already in the process-wide
 * effectPlayed set. Otherwise a keyed LaunchedEffect builds random particles and drives one shared
 * Animatable from 0 to 1 over 2.6 s. Each particle maps that shared progress to its own time
 * window, position, rotation and fade.
 */
package ru.velbevan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import kotlin.random.Random

// Ключи сообщений, эффект которых уже показан.
private val effectPlayed = HashSet<String>()

internal val EffectGlyphs = mapOf(
    "confetti" to "🎉", "hearts" to "❤️", "fire" to "🔥", "like" to "👍", "poop" to "💩", "party" to "🥳",
)

/**
 * Positions are fractions of the layer size. Each glyph starts just below the bottom edge (sy
 * 1.05) at a random x, drifts up by 0.6 to 1.2 heights and sideways by up to 0.3 widths, starts
 * after up to 0.35 of the run and lasts 0.5 to 1.0 of it.
 */
private fun particles(glyph: String, n: Int = 36): List<Particle> = List(n) {
    Particle(
        sx = Random.nextFloat(), sy = 1.05f,
        dx = Random.nextFloat() * 0.6f - 0.3f, dy = -(0.6f + Random.nextFloat() * 0.6f),
        delay = Random.nextFloat() * 0.35f, dur = 0.5f + Random.nextFloat() * 0.5f,
        rot = Random.nextFloat() * 720f - 360f, size = 22f + Random.nextFloat() * 22f,
        glyph = glyph, color = Color.White,
    )
}

/** Полноэкранный эффект сообщения: частицы-эмодзи взлетают, когда в открытый чат приходит сообщение с эффектом. */
@Composable
fun EffectLayer(vm: AppViewModel) {
    vm.activeChatId ?: return
    val msgs = vm.messages
    // Проигрываются только свежие сообщения, а не эффекты из загруженной истории.
    val m = msgs.lastOrNull { it.effect != null } ?: return
    val at = Fmt.parse(m.createdAt)?.toInstant()
    // An unparsable createdAt gives null, and the message then counts as fresh.
    if (at != null && at.isBefore(java.time.Instant.now().minusSeconds(60))) return
    val key = "${m.chatId}:${m.id ?: m.clientId}"
    var playing by remember { mutableStateOf<List<Particle>?>(null) }
    val t = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // Отправленное сообщение получает id после ответа сервера: ключ по clientId не даёт повторить эффект.
        val alt = m.clientId?.let { "${m.chatId}:$it" }
        if (key in effectPlayed || alt in effectPlayed) return@LaunchedEffect
        effectPlayed += key
        alt?.let { effectPlayed += it }
        // The !! holds because m was chosen by effect != null; effect names missing from
        // EffectGlyphs are drawn as the raw effect string.
        playing = particles(EffectGlyphs[m.effect] ?: m.effect!!)
        t.snapTo(0f)
        t.animateTo(1f, tween(2600, easing = LinearEasing))
        playing = null
    }
    val list = playing ?: return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = with(LocalDensity.current) { maxWidth.toPx() }
        val h = with(LocalDensity.current) { maxHeight.toPx() }
        for (p in list) {
            // This is local progress: with t 0.5, delay 0.2 and dur 0.6, k is 0.5, so alpha is
            // 0.75 and the glyph is halfway along its path.
            val k = ((t.value - p.delay) / p.dur).coerceIn(0f, 1f)
            if (k <= 0f || k >= 1f) continue
            Box(Modifier.graphicsLayer {
                translationX = (p.sx + p.dx * k) * w
                translationY = (p.sy + p.dy * k) * h
                rotationZ = p.rot * k
                alpha = 1f - k * k
            }) { Text(p.glyph, fontSize = p.size.sp, color = p.color) }
        }
    }
}
