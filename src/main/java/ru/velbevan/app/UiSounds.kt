/*
 * Synthesizes short notification tones as 16-bit mono PCM, caches each under a string key, and
 * plays it through a static AudioTrack on a background thread; it also fires a one-shot vibration.
 * Each public tone method passes a fixed note list to synth and hands the result to play. The
 * cache is shared by every caller. Both play and vibrate read the ringer mode on every call.
 */
package ru.velbevan.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Короткие звуки и тактильный отклик без ассетов: PCM-синтез,
 * кэшируется. При режиме «без звука» игнорируем полностью.
 */
object UiSounds {

    /**
     * One rate drives synthesis, the AudioTrack format and the sleep time in play, so all three
     * stay consistent.
     */
    private const val RATE = 22050
    private val cache = HashMap<String, ShortArray>()

    /**
     * Each note is (frequency Hz, start s, duration s). A cached key returns its first result even
     * if different notes are passed later.
     */
    private fun synth(key: String, notes: List<Triple<Double, Double, Double>>, vol: Double): ShortArray {
        cache[key]?.let { return it }
        // Clip length is the latest note end. For "in": max(0.16, 0.09+0.22) = 0.31 s. maxOf
        // throws on an empty list.
        val total = notes.maxOf { (_, s, d) -> s + d }
        // 0.31 × 22050 = 6835.5, truncated to 6835, plus 1 gives 6836 samples; the extra slot
        // keeps s0+i in bounds after truncation.
        val n = ((total * RATE).toInt() + 1)
        val mix = DoubleArray(n)
        for ((freq, start, dur) in notes) {
            val s0 = (start * RATE).toInt()
            val len = (dur * RATE).toInt()
            for (i in 0 until len) {
                val t = i / RATE.toDouble()
                // A fast attack multiplied by a decay that reaches exp(-9) at the note's end, so
                // each note fades to near silence.
                val env = exp(-t * 9.0 / dur) * (1 - exp(-t * 400))
                // The fundamental plus the octave at quarter amplitude; overlapping notes sum.
                mix[s0 + i] += env * (sin(2 * PI * freq * t) + 0.25 * sin(4 * PI * freq * t))
            }
        }
        // Scaled by vol and clamped to ±32767, so sums above 1 saturate instead of wrapping.
        val out = ShortArray(n) { (mix[it] * vol * Short.MAX_VALUE).toInt().coerceIn(-32767, 32767).toShort() }
        cache[key] = out
        return out
    }

    /** Играет только в обычном режиме звонка. */
    @Suppress("DEPRECATION")
    private fun play(ctx: Context, pcm: ShortArray) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // Runs off the caller's thread because it blocks for the clip's length.
        Thread {
            runCatching {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder().setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                    )
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // Static mode needs the whole buffer written before play.
                track.write(pcm, 0, pcm.size)
                track.play()
                // 6836 samples give 310 ms, plus an 80 ms margin before release.
                Thread.sleep(pcm.size * 1000L / RATE + 80)
                track.release()
            }
        }.start()
    }

    /** Входящий вызов: два нарастающих тона. */
    fun incoming(ctx: Context) = play(
        ctx, synth("in", listOf(Triple(880.0, 0.00, 0.16), Triple(1320.0, 0.09, 0.22)), 0.35)
    )

    /** Входящее сообщение в чате: один нежный тон. */
    fun chatIn(ctx: Context) = play(
        ctx, synth("chat_in", listOf(Triple(1046.0, 0.00, 0.12)), 0.22)
    )

    /** Своё отправленное: тихий «вжик» вверх. */
    fun sent(ctx: Context) = play(
        ctx, synth("sent", listOf(Triple(660.0, 0.00, 0.08), Triple(990.0, 0.05, 0.10)), 0.20)
    )

    /** Лёгкая вибрация; в режиме «без звука» — ничего. */
    fun vibrate(ctx: Context, ms: Long = 60L) {
        runCatching {
            val am = ctx.getSystemService(AudioManager::class.java)
            // The return exits vibrate because runCatching is inline. Only silent mode suppresses
            // vibration.
            if (am?.ringerMode == AudioManager.RINGER_MODE_SILENT) return
            val vib = if (Build.VERSION.SDK_INT >= 31)
                ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
            vib?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
