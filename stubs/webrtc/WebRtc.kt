// Stand-in for the native WebRTC engine (io.github.webrtc-sdk), for the host and the tests: only the
// org.webrtc members the app calls, written from its calls, with the AAR's class and member
// signatures. No media: the factory makes connections, sources and tracks; an offer or answer is
// an SDP text of what the connection holds; a connection with both descriptions set reports
// CONNECTED; tracks keep their enabled state; capturers, renderers and codecs do nothing. The app
// compiles against the AAR; on the test classpath (so in the start command) this takes its place.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.view.SurfaceView
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(adm: AudioDeviceModule?) = this
        fun setVideoEncoderFactory(f: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Ignores the configuration and never returns null; the library builds ICE from the configured
     * servers and returns null when creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints?) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun dispose() {}

    companion object {
        /**
         * Does nothing, so calling builder() first goes unnoticed here; the library loads its
         * native code here and throws if a factory is built before it.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTED, FAILED, CLOSED }
    enum class SignalingState
    enum class IceConnectionState
    enum class IceGatheringState
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    class IceServer private constructor() {
        class Builder internal constructor() {
            fun setUsername(username: String?) = this
            fun setPassword(password: String?) = this
            fun createIceServer() = IceServer()
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder()
        }
    }

    class RTCConfiguration(iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics? = null
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy? = null
    }

    /** One m-line of the SDP: a sent track or a receive-only transceiver. */
    private class Media(val kind: String, val direction: String, val msid: String)
    private val media = mutableListOf<Media>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var state = PeerConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        media += Media(track.kind, "sendrecv", "${streamIds.firstOrNull() ?: "-"} ${track.id}")
        return RtpSender()
    }

    fun addTransceiver(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        media += Media(if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) "audio" else "video", "recvonly", "- -")
        return RtpTransceiver()
    }

    private fun sdp() = (listOf("v=0", "o=- ${System.identityHashCode(this)} 2 IN IP4 127.0.0.1", "s=-", "t=0 0") +
        media.flatMapIndexed { i, m -> listOf("m=${m.kind} 9 UDP/TLS/RTP/SAVPF 96", "a=mid:$i", "a=${m.direction}", "a=msid:${m.msid}") })
        .joinToString("\r\n", postfix = "\r\n")

    /**
     * Calls back at once on the caller's thread; the library answers asynchronously on its
     * signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))

    /**
     * Takes any description in any order without checking the signaling state, so onSetFailure is
     * never called; the library rejects a description that doesn't fit the current state.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) { local = sdp; observer.onSetSuccess(); connect() }
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) { remote = sdp; observer.onSetSuccess(); connect() }

    private fun connect() {
        if (local == null || remote == null || state != PeerConnectionState.NEW) return
        state = PeerConnectionState.CONNECTED
        observer.onConnectionChange(state)
    }

    /**
     * Accepts every candidate, even before a remote description is set; the library returns false
     * for a candidate it cannot add.
     */
    fun addIceCandidate(candidate: IceCandidate) = true
    fun close() { state = PeerConnectionState.CLOSED }
    fun dispose() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}

class MediaStream
class DataChannel

open class MediaStreamTrack internal constructor(internal val id: String, internal val kind: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    private var enabled = true
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    fun addSink(sink: VideoSink) {}
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

interface CapturerObserver

class RtpParameters internal constructor() {
    class Encoding internal constructor() {
        @JvmField var maxBitrateBps: Int? = null
    }
    @JvmField val encodings: List<Encoding> = listOf(Encoding())
}

class RtpSender internal constructor() {
    private var params = RtpParameters()
    fun getParameters() = params
    fun setParameters(p: RtpParameters): Boolean { params = p; return true }
}

class RtpReceiver private constructor() {
    fun track(): MediaStreamTrack? = null
}

class RtpTransceiver internal constructor() {
    enum class RtpTransceiverDirection { RECV_ONLY }
    class RtpTransceiverInit(direction: RtpTransceiverDirection)
}

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoFrame private constructor()

interface EglBase {
    interface Context
    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

class SurfaceTextureHelper private constructor() {
    fun dispose() {}
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

interface CameraVideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }
    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun switchCamera(handler: CameraSwitchHandler?)
    fun dispose()
}

/** The host's cameras: «0» at the back and «1» at the front, as Android numbers them. */
class Camera2Enumerator(context: Context) {
    /**
     * Always the same two names, whatever the device has; the library lists the cameras that
     * Android's CameraManager reports.
     */
    val deviceNames: Array<String> get() = arrayOf("0", "1")
    fun isFrontFacing(deviceName: String) = deviceName == "1"

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            var front = isFrontFacing(deviceName)
            override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {}
            override fun startCapture(width: Int, height: Int, framerate: Int) {}
            override fun stopCapture() {}
            // Flips at once and always reports success; the library switches asynchronously and
            // calls onCameraSwitchError when it cannot switch, such as with a single camera.
            override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
                front = !front
                handler?.onCameraSwitchDone(front)
            }
            override fun dispose() {}
        }
}

class ScreenCapturerAndroid(mediaProjectionPermissionResultData: Intent, mediaProjectionCallback: MediaProjection.Callback) {
    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {}
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun dispose() {}
}

class RendererCommon {
    interface RendererEvents
    enum class ScalingType { SCALE_ASPECT_FILL }
}

/** A plain SurfaceView that draws nothing. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}
