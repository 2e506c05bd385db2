/*
 * Records mono AAC audio from the microphone into a cache file and collects a coarse loudness
 * trace. Call start, then call sampleLevel repeatedly while recording to fill levels, then call
 * stop to keep or delete the file; waveform reduces the collected levels to 48 bars.
 */
package ru.velbevan.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.sqrt

class VoiceRecorder(private val context: Context) {
    var file: File? = null
        private set
    private var recorder: MediaRecorder? = null
    var startedAt: Long = 0L
        private set
    val levels = mutableListOf<Int>()

    fun start(): Boolean {
        val dir = File(context.cacheDir, "media").apply { mkdirs() }
        val f = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        // The MediaRecorder constructor that takes a Context exists only from API 31.
        val mr = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        return try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(44100)
            mr.setAudioEncodingBitRate(64_000)
            mr.setOutputFile(f.absolutePath)
            mr.prepare(); mr.start()
            recorder = mr; file = f; startedAt = System.currentTimeMillis()
            levels.clear()
            true
        } catch (_: Exception) {
            // Releasing the recorder and deleting the file means a failed start leaves no open
            // recorder and no empty file behind.
            try { mr.release() } catch (_: Throwable) {}
            f.delete(); false
        }
    }

    /** Call periodically while recording; returns amplitude 0..31. */
    fun sampleLevel(): Int {
        val amp = try { recorder?.maxAmplitude ?: 0 } catch (_: Throwable) { 0 }
        // The square root lifts quiet input: an amplitude of 8192 gives sqrt(0.25) * 31 = 15.
        val level = (sqrt(amp / 32767.0) * 31).toInt().coerceIn(0, 31)
        levels.add(level); return level
    }

    fun stop(keep: Boolean): File? {
        val mr = recorder ?: return null
        recorder = null
        val ok = try { mr.stop(); true } catch (_: Throwable) { false }
        try { mr.release() } catch (_: Throwable) {}
        val f = file
        // A failed stop is handled like keep=false, so the file is deleted and null is returned.
        return if (!keep || !ok) { f?.delete(); null } else f
    }

    /** Downsample sampled levels into 48 bars. */
    fun waveform(): List<Int> {
        if (levels.isEmpty()) return emptyList()
        return (0 until 48).map { i ->
            val a = levels.size * i / 48
            // Forcing b past a keeps every bucket non-empty when there are fewer than 48 levels;
            // with 10 levels, buckets 0 and 1 both read level 0.
            val b = maxOf(a + 1, levels.size * (i + 1) / 48)
            levels.subList(a, minOf(b, levels.size)).maxOrNull() ?: 0
        }
    }
}
