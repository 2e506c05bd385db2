package ru.velbevan.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/** Гудки вызова и режим звука разговора. */
class CallSounds(context: Context) {
    private val am = context.getSystemService(AudioManager::class.java)
    private var tone: ToneGenerator? = null

    /** Длинные гудки, пока собеседник не ответит. */
    fun startOutgoing() {
        stopRinging()
        tone = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }.getOrNull()
    }

    fun stopRinging() {
        tone?.let { runCatching { it.stopTone(); it.release() } }
        tone = null
    }

    fun startCallAudio() {
        am?.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun stopCallAudio() {
        stopRinging()
        setSpeaker(false)
        am?.mode = AudioManager.MODE_NORMAL
    }

    @Suppress("DEPRECATION")
    fun setSpeaker(on: Boolean) {
        am?.isSpeakerphoneOn = on
    }
}
