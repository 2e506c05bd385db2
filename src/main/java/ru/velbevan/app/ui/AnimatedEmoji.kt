/*
 * Renders one emoji message whose motion is chosen by pattern-matching its text, driven by a
 * progress value that runs from 0 to 1. motionOf picks an EmojiMotion, and play() restarts the
 * shared Animatable. The graphicsLayer on the main Text then maps that progress to scale, rotation
 * and translation for the chosen motion. A second Animatable drives the tap burst, and a file-wide
 * set of keys keeps the entrance animation from playing twice for the same message.
 */
package ru.velbevan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import java.text.BreakIterator

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

import kotlinx.coroutines.launch

import ru.velbevan.app.AppSettings

// Emoji that come alive: different emoji animate differently.
// A single graphicsLayer around the emoji gives many motions in minimal code:
// bounce, wobble, laughter, fire, beating hearts -> each emoji gets its own motion.
// Plays once when the message appears (if animations are on) and on tap.

private enum class EmojiMotion { Bounce, Beat, Laugh, Flame, Wave, Pop, Shake, Sad, Sleep, Tilt }

/**
 * Each entry is a regex of literal alternatives, and containsMatchIn finds it anywhere in the
 * text. The first matching entry wins, so text containing both a heart and a flame gets Beat
 * because Beat comes earlier in the list.
 */
private val Motions = listOf(
    Regex("❤|💖|💗|💓|💕|💘|💝|😍|🥰|😘|🫶") to EmojiMotion.Beat,
    Regex("😂|🤣|😆|😹") to EmojiMotion.Laugh,
    Regex("🔥|🕯") to EmojiMotion.Flame,
    Regex("👋") to EmojiMotion.Wave,
    Regex("🎉|🥳|🎊|🎆|✨|⭐|🌟|💫") to EmojiMotion.Pop,
    Regex("😡|🤬|😠|😱|😨|🥶") to EmojiMotion.Shake,
    Regex("😢|😭|😥|🥺|😔|😞") to EmojiMotion.Sad,
    Regex("😴|💤") to EmojiMotion.Sleep,
    Regex("🤔|🧐") to EmojiMotion.Tilt
)

/**
 * Text matching none of the patterns falls back to Bounce.
 */
private fun motionOf(text: String): EmojiMotion =
    Motions.firstOrNull { it.first.containsMatchIn(text) }?.second ?: EmojiMotion.Bounce

// Keys of emoji already played: so a list recomposition does not replay them.
private val played = HashSet<String>()

/**
 * key identifies the message, so the animation state and entrance tracking follow the message
 * rather than its text.
 */
@Composable
fun AnimatedEmoji(text: String, key: String, fontSize: TextUnit = 48.sp) {
    val motion = remember(text) { motionOf(text) }
    // Starting at 1 means the graphicsLayer transform is idle until play() snaps it to 0.
    val animatable = remember(key) { Animatable(1f) }
    val scope = rememberCoroutineScope()
    // Counter for tap bursts: each tap gives a new sparks wave.
    val clicks = remember(key) { mutableIntStateOf(0) }
    // Also starts at 1, so no burst is drawn until a tap resets it.
    val burst = remember(key) { Animatable(1f) }
    val enabled = AppSettings.emojiAnimations
    // Snapping to 0 before animating restarts the motion even if one is still running.
    // LinearEasing keeps progress proportional to time: 2200 ms for Sleep and Sad, 1300 ms
    // otherwise.
    fun play() {
        if (!enabled) return
        scope.launch {
            animatable.snapTo(0f)
            animatable.animateTo(1f, tween(if (motion == EmojiMotion.Sleep || motion == EmojiMotion.Sad) 2200 else 1300, easing = LinearEasing))
        }
    }

    // One-time entrance animation.
    LaunchedEffect(key) {
        // HashSet.add returns false for a key that is already present, so re-entering composition
        // with the same key does not replay the entrance.
        if (enabled && played.add(key)) play()
    }

    // First grapheme of the text (skin tones/ZWJ sequences stay whole), repeated in the burst.
    val shown = remember(text) {
        // A character-instance BreakIterator advances over whole grapheme clusters, so next()
        // returns the end index of the first visible symbol.
        val iter = BreakIterator.getCharacterInstance()
        iter.setText(text.trim())
        val end = iter.next()
        // For blank text, next() finds no boundary past 0, so the end falls back and is clamped to
        // the trimmed length, giving an empty string.
        text.trim().substring(0, (if (end > 0) end else text.length).coerceAtMost(text.trim().length))
    }

    // Tap emoji -> burst of small emojis.
    val source = remember { MutableInteractionSource() }
    // Enough space for scaled emoji (emoji above the line height would be clipped).
    val layoutSize = fontSize * 1.15f

    // The burst texts and the main emoji share the centred Box, so the sparks start from the
    // emoji's centre.
    Box(contentAlignment = Alignment.Center) {
        // Burst: small emojis flying off to the side (party emoji for Pop).
        if (clicks.intValue > 0 && burst.value < 1f) {
            val p = burst.value
            val palette = if (motion == EmojiMotion.Pop) listOf("🎉", "✨", "🎊", "⭐") else listOf(shown)
            val count = 10
            for (i in 0 until count) {
                // The angles are spread evenly around the circle and then offset per index. For
                // example, i=1 gives 2π/10 + 0.37 ≈ 1.0 rad.
                val angle = (i.toDouble() / count) * Math.PI * 2 + i * 0.37
                // The base distance is 60 to 109 units, then scaled by progress. For example, i=2
                // gives 74 % 50 + 60 = 84.
                val dist = (i * 37 % 50 + 60) * p
                val emoji = palette[i % palette.size]
                // The sizes cycle through 14, 20 and 26 sp by index.
                Text(
                    emoji,
                    fontSize = (14 + (i % 3) * 6).sp,
                    modifier = Modifier.graphicsLayer {
                        // Multiplying by density turns the computed units into pixels, since
                        // graphicsLayer translations are in pixels.
                        translationX = (cos(angle) * dist).toFloat() * density
                        // The extra −40·p lifts every spark upward as it flies out, while alpha
                        // fades to 0 at p=1.
                        translationY = ((sin(angle) * dist) - 40f * p).toFloat() * density
                        alpha = 1f - p
                        rotationZ = 40f * p
                    }
                )
            }
        }

        Text(
            text,
            fontSize = fontSize,
            lineHeight = layoutSize,
            modifier = Modifier
                .clickable(interactionSource = source, indication = null) {
                    // A tap restarts the emoji motion. When animations are enabled, bumping clicks
                    // and resetting burst makes the burst draw again.
                    play()
                    if (enabled) {
                        clicks.intValue++
                        scope.launch {
                            burst.snapTo(0f)
                            burst.animateTo(1f, tween(1000))
                        }
                    }
                }
                .graphicsLayer {
                    val p = animatable.value
                    // The pivot sits low on the glyph, and at the very bottom for Flame, so
                    // stretching and rotating grow from the base.
                    transformOrigin = TransformOrigin(0.5f, if (motion == EmojiMotion.Flame) 1f else 0.8f)
                    // Once p reaches 1, no property is set here, leaving the layer at its
                    // defaults.
                    if (p < 1f) {
                        val t = p.toDouble()
                        val w = Math.PI * 2 * t
                        when (motion) {
                            EmojiMotion.Beat -> {
                                // |sin(4πt)| gives four pulses that are damped by (1−p). At
                                // t=0.125 the scale is 1 + 0.22·0.875 ≈ 1.19.
                                val s = abs(sin(w * 2)).toFloat() * 0.22f * (1f - p) + 1f
                                scaleX = s
                                scaleY = s
                            }
                            EmojiMotion.Laugh -> {
                                // Four rotation cycles, while the absolute sine produces eight
                                // small upward hops.
                                val a = w * 4
                                rotationZ = (12 * sin(a)).toFloat() * (1f - p)
                                translationY = -abs(sin(a)).toFloat() * 8 * density
                            }
                            EmojiMotion.Flame -> {
                                val a = 3 * w
                                // Vertical stretch and horizontal squeeze move in opposite phase,
                                // over three cycles, with a slower sway.
                                scaleY = (sin(a) * 0.1).toFloat() + 1f
                                scaleX = 1f - (sin(a) * 0.06).toFloat()
                                rotationZ = (4 * sin(w * 2)).toFloat()
                            }
                            EmojiMotion.Wave -> {
                                // Two damped swings of up to 22 degrees.
                                rotationZ = (22 * sin(w * 2)).toFloat() * (1f - p)
                            }
                            EmojiMotion.Pop -> {
                                // The exponential decay makes an overshooting pop that settles
                                // quickly. At t=0.125 the scale is about 1 + 0.47·0.35 ≈ 1.16.
                                val s = (1 + exp(-6.0 * t) * 0.35 * sin(2 * w)).toFloat()
                                scaleX = s
                                scaleY = s
                                rotationZ = (15 * exp(t * -5.0) * sin(w * 3)).toFloat()
                            }
                            EmojiMotion.Shake -> {
                                val a = w * 6
                                // Six fast horizontal shakes with damped amplitude.
                                translationX = (8 * sin(a)).toFloat() * density * (1f - p)
                                rotationZ = (5 * sin(a)).toFloat()
                            }
                            EmojiMotion.Sad -> {
                                // One slow cycle that dips down and tilts, returning to rest when
                                // sin(2π) reaches 0.
                                translationY = (6 * sin(w)).toFloat() * density
                                rotationZ = (-7 * sin(w)).toFloat()
                            }
                            EmojiMotion.Sleep -> {
                                // One slow breath, growing by up to 8 percent.
                                val s = (sin(w) * 0.08).toFloat() + 1f
                                scaleX = s
                                scaleY = s
                                rotationZ = (-5 * sin(w)).toFloat()
                            }
                            EmojiMotion.Tilt -> {
                                // 1.5 cycles, ending at sin(3π) = 0, so the tilt finishes level.
                                rotationZ = (14 * sin(w * 1.5)).toFloat()
                            }
                            EmojiMotion.Bounce -> {
                                // Two hops per run, with the absolute sine keeping them upward.
                                // Height and squash both shrink as p nears 1.
                                translationY = -abs(sin(w * 2)).toFloat() * 18f * density * (1f - p)
                                val s = abs(sin(w * 2)).toFloat() * 0.1f * (1f - p) + 1f
                                scaleX = s
                                scaleY = s
                            }
                        }
                    }
                }
        )
    }
}
