package ru.velbevan.app

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build

/** Гудки вызова и режим звука разговора. */
class CallSounds(private val context: Context) {
    private val am = context.getSystemService(AudioManager::class.java)
    private var tone: ToneGenerator? = null
    private var ring: Ringtone? = null

    /** Входящий: рингтон из настроек (или системный) и вибрация. */
    fun startIncoming() {
        stopRinging()
        val uri = AppSettings.callRingtone?.let(Uri::parse) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ring = runCatching {
            RingtoneManager.getRingtone(context, uri)?.apply { if (Build.VERSION.SDK_INT >= 28) isLooping = true; play() }
        }.getOrNull()
        if (AppSettings.callVibrate != "off") UiSounds.vibrate(context, 800)
    }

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
        ring?.let { runCatching { it.stop() } }
        ring = null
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
