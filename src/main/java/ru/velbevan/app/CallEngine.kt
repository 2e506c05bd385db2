/*
 * Runs one WebRTC call between two peers: it captures the microphone, sends camera or screen video
 * from a single shared video source, and renders remote video. Offer, answer and ICE candidates
 * travel as JSON objects through onSignal in one direction and handleSignal in the other, and
 * connection state changes go to onState. A remote description must be applied before candidates
 * can be added, so early candidates wait in a locked queue until setRemote flushes them. Camera
 * and screen capture share one track and turn each other off. close releases every native object
 * exactly once, and the volatile closed flag keeps later callbacks and signals from reaching them.
 */
package ru.velbevan.app

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Движок одного звонка (WebRTC): локальный микрофон→наушник, удалённое видео, камера/экран,
 * фронт/тыл, переговоры offer/answer через наш signaling.
 */
class CallEngine(
    private val context: Context,
    iceServers: List<IceServerDto>,
    private val onSignal: (JsonObject) -> Unit,
    private val onState: (PeerConnection.PeerConnectionState) -> Unit,
) {
    /**
     * One EGL context is shared by the encoder and decoder factories and by both
     * SurfaceTextureHelpers, so it is released last in close.
     */
    val egl: EglBase = EglBase.create()
    /** Приёмники для локального превью и удалённого видео. */
    val localSink = ProxySink()
    val remoteSink = ProxySink()

    /**
     * Volatile because the peer connection observer reads it on WebRTC threads while close sets it
     * on the caller's thread.
     */
    @Volatile private var closed = false
    /**
     * remoteSet and pending are read and written only while holding the pending lock, so the queue
     * and the flag always change together.
     */
    private var remoteSet = false
    private val pending = mutableListOf<IceCandidate>()

    /**
     * The audio module is passed to the factory below, and close releases it after the factory is
     * disposed.
     */
    private val adm = JavaAudioDeviceModule.builder(context)
        .setUseHardwareAcousticEchoCanceler(true)
        .setUseHardwareNoiseSuppressor(true)
        .createAudioDeviceModule()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the native
     * library is initialized before the factory and peer connection below are built.
     */
    init {
        ensureInit(context)
    }

    private val factory: PeerConnectionFactory = PeerConnectionFactory.builder()
        .setAudioDeviceModule(adm)
        .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
        .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
        .createPeerConnectionFactory()

    private val pc: PeerConnection = factory.createPeerConnection(
        PeerConnection.RTCConfiguration(
            iceServers.filter { it.urls.isNotEmpty() }.map {
                // Servers with no URLs are dropped before this point, and a missing username or
                // credential becomes an empty string, so a server without credentials is still
                // accepted.
                PeerConnection.IceServer.builder(it.urls)
                    .setUsername(it.username ?: "")
                    .setPassword(it.credential ?: "")
                    .createIceServer()
            },
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With continual gathering, new candidates keep arriving through onIceCandidate after
            // the first round, for example when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        },
        Observer(),
    ) ?: error("Не удалось создать соединение")

    // ── Аудио ──
    private val source = factory.createAudioSource(MediaConstraints())
    /**
     * Audio and video are added under the same stream id "stream0", so the remote side sees them
     * as one stream.
     */
    private val track = factory.createAudioTrack("audio0", source).also {
        pc.addTrack(it, listOf("stream0"))
    }

    // ── Видео (локальное): единый источник для camera / screen ──
    private val videoSource = factory.createVideoSource(false)
    val localVideo: VideoTrack = factory.createVideoTrack("video0", videoSource).apply {
        addSink(localSink)
    }
    /**
     * addTrack may return null. In that case applySaver has nothing to limit.
     */
    private val videoSender: RtpSender? = pc.addTrack(localVideo, listOf("stream0"))

    /** Режим экономии: ограничиваем битрейт исходящего видео до 300 кбит/с. */
    private fun applySaver(save: Boolean) {
        // The sender's parameters are read, changed and written back as a whole. 300_000 bps caps
        // every encoding at 300 kbit/s, and null removes the cap. Failures are swallowed, so the
        // call goes on without the limit.
        val sender = videoSender ?: return
        runCatching {
            val p = sender.parameters
            p.encodings.forEach { it.maxBitrateBps = if (save) 300_000 else null }
            sender.setParameters(p)
        }
    }

    /**
     * The camera capturer and its helper are created once and reused across on/off toggles. They
     * are disposed only in close.
     */
    private var capturer: CameraVideoCapturer? = null
    private var screen: ScreenCapturerAndroid? = null
    private var helper: SurfaceTextureHelper? = null
    private var screenHelper: SurfaceTextureHelper? = null
    var cameraOn = false
        private set
    var screenOn = false
        private set
    var frontCamera = true
        private set
    /** Колбэк «экран перестал захватываться» (напр. пользователь отозвал демонстрацию). */
    var onScreenStopped: (() -> Unit)? = null

    /** (Не)включить камеру лениво. Возвращает false, если камера недоступна или не запустилась. */
    fun setCamera(on: Boolean): Boolean {
        // Closing the engine or asking for the state it already has counts as success, and nothing
        // changes.
        if (closed || on == cameraOn) return true
        if (on) {
            // One video source: turning the camera on ends a running demonstration.
            if (screenOn) { stopScreen(); onScreenStopped?.invoke() }
            // The capturer is created lazily on first use. If no camera exists or none can be
            // created, the method returns false and cameraOn stays false.
            val cap = capturer ?: createCapturer(frontCamera)?.also {
                helper = SurfaceTextureHelper.create("camera", egl.eglBaseContext)
                it.initialize(helper, context, videoSource.capturerObserver)
                capturer = it
            } ?: return false
            val saver = AppSettings.callDataSaving()
            val started = runCatching {
                // Data saving selects 640x360 at 15 fps instead of 1280x720 at 30 fps. The bitrate
                // cap is applied only after capture has started.
                if (saver) cap.startCapture(640, 360, 15) else cap.startCapture(1280, 720, 30)
            }.isSuccess
            if (!started) return false
            applySaver(saver)
            localVideo.setEnabled(true)
        } else {
            // Capture stops but the capturer is kept, so turning the camera back on only restarts
            // capture.
            runCatching { capturer?.stopCapture() }
            localVideo.setEnabled(false)
        }
        cameraOn = on
        return true
    }

    /**
     * Does nothing until the camera has been created once. frontCamera is updated later, from the
     * switch callback, and switch errors are ignored.
     */
    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) { frontCamera = isFront }
            override fun onCameraSwitchError(error: String?) {}
        })
    }

    private fun createCapturer(front: Boolean): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // A camera facing the requested way is preferred, otherwise the first device is used.
        // frontCamera records which way the chosen camera actually faces.
        val name = names.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: names.firstOrNull() ?: return null
        frontCamera = enumerator.isFrontFacing(name)
        return enumerator.createCapturer(name, null)
    }

    /**
     * Демонстрация экрана (трансляция) в том же сеансе: переиспользуем видео-трек.
     * Пока идёт демонстрация, камера выключается (один источник видео в RTP-сеанс).
     */
    fun startScreen(data: Intent, width: Int, height: Int): Boolean {
        if (closed) return false
        // Any earlier demonstration is torn down first, so only one ScreenCapturerAndroid feeds
        // the source at a time.
        stopScreen()
        if (cameraOn) {
            // The camera stops capturing but stays allocated, so setCamera(true) can restart it
            // later.
            runCatching { capturer?.stopCapture() }
            cameraOn = false
        }
        val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // Called when the system ends the projection, such as when the user revokes it.
            // Listeners are expected to call stopScreen.
            override fun onStop() { onScreenStopped?.invoke() }
        })
        val h = SurfaceTextureHelper.create("screen", egl.eglBaseContext)
        val ok = runCatching {
            cap.initialize(h, context, videoSource.capturerObserver)
            // Screen capture always runs at 15 fps at the requested size.
            cap.startCapture(width, height, 15)
        }.isSuccess
        if (!ok) {
            // On failure the new capturer and helper are disposed here, because nothing else holds
            // a reference to them.
            runCatching { cap.dispose() }
            runCatching { h.dispose() }
            return false
        }
        screen = cap
        screenHelper = h
        screenOn = true
        applySaver(AppSettings.callDataSaving())
        localVideo.setEnabled(true)
        return true
    }

    fun stopScreen() {
        // Returns without doing anything when no demonstration is active, so extra calls are
        // harmless.
        val s = screen ?: return
        runCatching { s.stopCapture() }
        runCatching { s.dispose() }
        runCatching { screenHelper?.dispose() }
        screen = null
        screenHelper = null
        screenOn = false
        // The shared track stays enabled if the camera is still feeding it.
        if (!cameraOn) localVideo.setEnabled(false)
    }

    fun setMuted(muted: Boolean) {
        // Only the track's enabled flag changes. The track stays attached, so muting needs no
        // renegotiation.
        if (!closed) track.setEnabled(!muted)
    }

    suspend fun makeOffer() {
        // The local description is set before the offer is sent, so ICE gathering has started and
        // candidates begin flowing through the observer.
        val offer = createSdp(true)
        setLocal(offer)
        onSignal(sdpJson("offer", offer.description))
    }

    suspend fun handleSignal(data: JsonObject) {
        if (closed) return
        // Messages with no kind are dropped, and unknown kinds fall through the when without
        // effect.
        when (data["kind"]?.jsonPrimitive?.contentOrNull ?: return) {
            "offer" -> {
                val sdp = data["sdp"]?.jsonPrimitive?.contentOrNull ?: return
                // For an incoming offer, the remote description must be set before an answer can
                // be created. setRemote also flushes any queued candidates.
                setRemote(SessionDescription(SessionDescription.Type.OFFER, sdp))
                val ans = createSdp(false)
                setLocal(ans)
                onSignal(sdpJson("answer", ans.description))
            }
            "answer" -> {
                val sdp = data["sdp"]?.jsonPrimitive?.contentOrNull ?: return
                setRemote(SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "ice" -> {
                // This parses the shape that Observer.onIceCandidate produces. A missing sdpMid
                // becomes "0", a missing index becomes 0, and a missing candidate string drops the
                // message.
                val c = data["candidate"]?.jsonObject ?: return
                val cand = IceCandidate(
                    c["sdpMid"]?.jsonPrimitive?.contentOrNull ?: "0",
                    c["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                    c["candidate"]?.jsonPrimitive?.contentOrNull ?: return,
                )
                val ready: Boolean
                // The check and the enqueue happen under the same lock that setRemote uses, so a
                // candidate cannot slip into the queue after the queue has been flushed.
                synchronized(pending) {
                    ready = remoteSet
                    if (!ready) pending.add(cand)
                }
                if (ready) pc.addIceCandidate(cand)
            }
        }
    }

    /** Освобождаем все нативные ресурсы. Повторный вызов ничего не делает. */
    fun close() {
        // Not synchronized. Concurrent first calls rely only on the volatile check.
        if (closed) return
        closed = true
        // Sinks are detached first so no more frames reach the renderers while native objects are
        // being torn down.
        localSink.target = null
        remoteSink.target = null
        // Each release is wrapped on its own, so one failure does not skip the rest. Capturers and
        // the peer connection go first, then tracks and sources, then the factory, the audio
        // module and the EGL context they use.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { helper?.dispose() }
        runCatching { screen?.stopCapture() }
        runCatching { screen?.dispose() }
        runCatching { screenHelper?.dispose() }
        runCatching { pc.close() }
        runCatching { pc.dispose() }
        runCatching { track.dispose() }
        runCatching { source.dispose() }
        runCatching { localVideo.dispose() }
        runCatching { videoSource.dispose() }
        runCatching { factory.dispose() }
        runCatching { adm.release() }
        runCatching { egl.release() }
    }

    // ── SDP/ICE helpers ──
    private fun sdpJson(kind: String, sdp: String) = kotlinx.serialization.json.buildJsonObject {
        put("kind", JsonPrimitive(kind))
        put("sdp", JsonPrimitive(sdp))
    }

    /**
     * Turns the callback-based createOffer or createAnswer into a suspend call. The isActive
     * checks keep a cancelled or already resumed continuation from being resumed again.
     */
    private suspend fun createSdp(isOffer: Boolean): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    if (cont.isActive) cont.resume(sdp)
                }
                override fun onCreateFailure(error: String?) {
                    if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }
            val mc = MediaConstraints().apply {
                // Both the offer and the answer ask to receive audio and video, even while local
                // video is disabled.
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            if (isOffer) pc.createOffer(obs, mc) else pc.createAnswer(obs, mc)
        }

    private suspend fun setLocal(sdp: SessionDescription) = setDesc(sdp, true)

    /**
     * After the remote description is applied, the queue is swapped out under the lock and
     * remoteSet is raised. The candidates are then added outside the lock, in arrival order.
     */
    private suspend fun setRemote(sdp: SessionDescription) {
        setDesc(sdp, false)
        val toAdd: List<IceCandidate>
        synchronized(pending) { remoteSet = true; toAdd = pending.toList(); pending.clear() }
        toAdd.forEach { pc.addIceCandidate(it) }
    }

    /**
     * Same callback-to-suspend bridge as createSdp. A set failure surfaces as
     * IllegalStateException to makeOffer or handleSignal.
     */
    private suspend fun setDesc(sdp: SessionDescription, local: Boolean) =
        suspendCancellableCoroutine<Unit> { cont ->
            val obs = object : SdpObserver {
                override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
                override fun onSetFailure(error: String?) {
                    if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
                }
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
            }
            if (local) pc.setLocalDescription(obs, sdp) else pc.setRemoteDescription(obs, sdp)
        }

    private inner class Observer : PeerConnection.Observer {
        /**
         * Each local candidate is forwarded as {"kind":"ice","candidate":{candidate, sdpMid,
         * sdpMLineIndex}}. After close, candidates are discarded.
         */
        override fun onIceCandidate(c: IceCandidate) {
            if (closed) return
            onSignal(kotlinx.serialization.json.buildJsonObject {
                put("kind", JsonPrimitive("ice"))
                put("candidate", kotlinx.serialization.json.buildJsonObject {
                    put("candidate", JsonPrimitive(c.sdp))
                    put("sdpMid", JsonPrimitive(c.sdpMid))
                    put("sdpMLineIndex", JsonPrimitive(c.sdpMLineIndex))
                })
            })
        }
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            val track = receiver?.track()
            // Only remote video is routed, into remoteSink. Other tracks need no sink here.
            if (track is VideoTrack && !closed) track.addSink(remoteSink)
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // State changes stop reaching the caller once close has begun.
            if (!closed) onState(newState)
        }
        override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(p0: Boolean) {}
        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
        override fun onAddStream(p0: MediaStream?) {}
        override fun onRemoveStream(p0: MediaStream?) {}
        override fun onDataChannel(p0: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }

    companion object {
        /**
         * Checked without the lock on the fast path and again inside it (double-checked locking),
         * so initialization runs at most once even with concurrent first calls.
         */
        @Volatile private var initialized = false
        /** Инициализация нативной WebRTC-библиотеки — lazy, один раз за процесс. */
        fun ensureInit(context: Context) {
            if (initialized) return
            synchronized(this) {
                if (initialized) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .createInitializationOptions(),
                )
                initialized = true
            }
        }
    }
}
