// Stand-in for the native WebRTC engine's audio module (io.github.webrtc-sdk), for the host and the
// tests: only the org.webrtc.audio members the app calls, with the AAR's signatures; it opens no
// microphone or speaker. The app compiles against the AAR; on the test classpath this takes its place.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        /**
         * Returns an empty module and ignores the builder's settings; the library's module records
         * and plays sound through Android's audio APIs.
         */
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    fun release() {}

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
