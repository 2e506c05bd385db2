/*
 * Runs the media side of a group call: one shared factory, audio device module and local audio and
 * video tracks, plus one PeerConnection per participant, created lazily and kept in a map. call
 * sends an offer. handleSignal answers offers, applies answers and adds ICE candidates, holding
 * candidates back per peer until that peer's remote description is set. All outgoing SDP and ICE
 * leave through onSignal as JSON objects tagged with a "kind" field. The callback-based WebRTC SDP
 * calls are wrapped as suspend functions. Once close runs, signalling, mute and camera calls do
 * nothing, and the engine cannot be reopened.
 */
package ru.velbevan.app

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Медиа-движок группового звонка: один общий набор треков
 * (android AudioDeviceModule + AudioSource/AudioTrack, VideoSource/VideoTrack,
 * капчур камеры) и множество PeerConnection по одному на собеседника.
 *
 * Видео-трек создаётся отключённым и включается через setCamera.
 *
 * Каждый PeerConnection получает наши треки через addTrack; в режиме listener
 * вместо них добавляются только принимающие (RECV_ONLY) трансиверы.
 *
 * Входящие remote видео-треки: при onAddTrack связываем их с ProxySink того
 * peer'а, из которого пришли.
 */
class GroupCallEngine(
    private val context: Context,
    iceServers: List<IceServerDto>,
    /** Сигналинг: отправка сообщения собеседнику to. */
    private val onSignal: (to: Int, signal: JsonObject) -> Unit,
    /** Состояние соединения с конкретным собеседником. */
    private val onPeerState: (userId: Int, state: PeerConnection.PeerConnectionState) -> Unit,
    /** listener=true — только смотреть/слушать: входящее есть, наше медиа off. */
    private val listener: Boolean = false,
) {
    /**
     * Keyed by user id. It is read and written both from callers and from PeerConnection observer
     * threads, and close iterates over a copy of its keys.
     */
    private val peers = ConcurrentHashMap<Int, Peer>()
    /**
     * Read from observer callbacks on WebRTC threads, hence volatile. It only ever goes from false
     * to true.
     */
    @Volatile private var closed = false

    /**
     * One EGL context shared by the encoder and decoder factories and the camera
     * SurfaceTextureHelper. close() releases it last.
     */
    val egl: EglBase = EglBase.create()
    /**
     * Has hardware echo cancellation and noise suppression enabled. close() releases it only after
     * the factory that uses it is disposed.
     */
    private val adm: JavaAudioDeviceModule = JavaAudioDeviceModule.builder(context)
        .setUseHardwareAcousticEchoCanceler(true)
        .setUseHardwareNoiseSuppressor(true)
        .createAudioDeviceModule()
    private val factory: PeerConnectionFactory
    private val config: PeerConnection.RTCConfiguration
    private val audioSource: AudioSource
    private val audioTrack: AudioTrack
    private val videoSource: VideoSource
    private val localVideo: VideoTrack

    /** Локальное превью; в close() отвязывается от цели. */
    val localSink = ProxySink()

    /**
     * pending holds remote candidates that arrive before the remote description is set. remoteSet
     * becomes true once, in setRemote. Both are guarded by synchronizing on pending.
     */
    private class Peer(val pc: PeerConnection, val sink: ProxySink) {
        val pending = mutableListOf<IceCandidate>()
        var remoteSet = false
    }

    init {
        CallEngine.ensureInit(context)
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()

        // Servers with an empty url list are skipped, and a missing username or credential becomes
        // an empty string.
        val rtc = iceServers.filter { it.urls.isNotEmpty() }.map { s ->
            PeerConnection.IceServer.builder(s.urls)
                .setUsername(s.username ?: "")
                .setPassword(s.credential ?: "")
                .createIceServer()
        }
        // Unified Plan is required for the per-track addTrack and addTransceiver calls below.
        // Continual gathering keeps producing candidates after network changes, and each one goes
        // out through onIceCandidate.
        config = PeerConnection.RTCConfiguration(rtc).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("gaudio", audioSource)
        videoSource = factory.createVideoSource(false)
        // Every peer gets a video sender from the start, but camera frames flow only after
        // setCamera(true). The same track also feeds the local preview sink.
        localVideo = factory.createVideoTrack("gvideo", videoSource).apply { setEnabled(false) }
        localVideo.addSink(localSink)
        // Слушатель вообще не шлёт аудио (только принимает).
        if (listener) audioTrack.setEnabled(false)
    }

    /** Достаёт ProxySink для собеседника. */
    fun sinkOf(userId: Int): ProxySink? = peers[userId]?.sink

    /**
     * Returns a copy, so callers can iterate while peers are added or removed.
     */
    fun peerIds(): Set<Int> = peers.keys.toSet()

    /** Создать (или вернуть существующий) Peer. */
    private fun peer(userId: Int): Peer {
        // Returns the existing peer, so a repeated offer or call reuses one connection instead of
        // opening another.
        peers[userId]?.let { return it }
        val peerSink = ProxySink()
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                if (closed) return
                // Produces {"kind":"ice","candidate":{candidate,sdpMid,sdpMLineIndex}}, which is
                // the shape the "ice" branch of handleSignal parses.
                onSignal(userId, buildJsonObject {
                    put("kind", JsonPrimitive("ice"))
                    put("candidate", buildJsonObject {
                        put("candidate", JsonPrimitive(c.sdp))
                        put("sdpMid", JsonPrimitive(c.sdpMid))
                        put("sdpMLineIndex", JsonPrimitive(c.sdpMLineIndex))
                    })
                })
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                if (!closed) onPeerState(userId, newState)
            }
            // Only video tracks are attached to this peer's sink. Incoming audio needs no sink
            // here.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track()
                if (track is VideoTrack && !closed) track.addSink(peerSink)
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        }) ?: error("Не удалось создать соединение")

        // Listeners add two receive-only transceivers so that negotiation still sets up incoming
        // audio and video without sending anything. Otherwise, the shared track objects are added
        // to every connection under stream id "s", so mute and camera changes reach all peers at
        // once.
        if (listener) {
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        } else {
            pc.addTrack(audioTrack, listOf("s"))
            pc.addTrack(localVideo, listOf("s"))
        }
        return Peer(pc, peerSink).also { peers[userId] = it }
    }

    /** Отправить offer собеседнику userId. */
    suspend fun call(userId: Int) {
        if (closed) return
        // Creates the peer if it does not exist yet. Calling again for the same user renegotiates
        // on the existing connection.
        val p = peer(userId)
        val offer = createSdp(p.pc, offering = true)
        setDesc(p.pc, offer, local = true)
        onSignal(userId, sdpJson("offer", offer.description))
    }

    /** Обработать сигнал от собеседника from (offer/answer/ice). */
    suspend fun handleSignal(from: Int, data: JsonObject) {
        if (closed) return
        // Messages with a missing or unknown kind are ignored.
        when (data["kind"]?.jsonPrimitive?.contentOrNull) {
            "offer" -> {
                val sdp = data["sdp"]?.jsonPrimitive?.contentOrNull ?: return
                // Only an offer can create a peer. Answers and candidates for unknown users are
                // dropped below.
                val p = peer(from)
                setRemote(p, SessionDescription(SessionDescription.Type.OFFER, sdp))
                val answer = createSdp(p.pc, offering = false)
                setDesc(p.pc, answer, local = true)
                onSignal(from, sdpJson("answer", answer.description))
            }
            "answer" -> {
                val sdp = data["sdp"]?.jsonPrimitive?.contentOrNull ?: return
                val p = peers[from] ?: return
                setRemote(p, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "ice" -> {
                val c = data["candidate"]?.jsonObject ?: return
                val p = peers[from] ?: return
                // A missing sdpMid defaults to "0" and a missing index to 0. A missing candidate
                // string drops the whole message.
                val cand = IceCandidate(
                    c["sdpMid"]?.jsonPrimitive?.contentOrNull ?: "0",
                    c["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                    c["candidate"]?.jsonPrimitive?.contentOrNull ?: return,
                )
                // До установки remote description кандидаты копятся в очереди.
                synchronized(p.pending) {
                    // The check and the enqueue share the lock that setRemote uses to flip
                    // remoteSet and drain the queue, so a candidate can never land in a queue that
                    // has already been drained.
                    if (!p.remoteSet) {
                        p.pending.add(cand)
                        return
                    }
                }
                p.pc.addIceCandidate(cand)
            }
        }
    }

    fun removePeer(userId: Int) {
        // The peer is removed from the map first, so later answers and candidates from this user
        // are dropped. A later offer from the same user creates a fresh peer. Close and dispose
        // are wrapped separately so that a failure in one does not skip the other.
        val p = peers.remove(userId) ?: return
        p.sink.target = null
        runCatching { p.pc.close() }
        runCatching { p.pc.dispose() }
    }

    fun setMuted(muted: Boolean) {
        if (closed) return
        // In listener mode the track is attached to no connection, so enabling it sends nothing.
        audioTrack.setEnabled(!muted)
    }

    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    var cameraOn = false
        private set

    /** Включить/выключить мою камеру для всех peer'ов и локального превью. Возвращает false, если камеру не удалось запустить. */
    fun setCamera(on: Boolean): Boolean {
        // Reports success when the engine is closed or the camera is already in the requested
        // state.
        if (closed || on == cameraOn) return true
        if (on) {
            // The capturer and its helper are created on the first enable and kept across off and
            // on toggles; only close() disposes them.
            val c = capturer ?: run {
                val cp = createCapturer() ?: return false
                val h = SurfaceTextureHelper.create("gcamera", egl.eglBaseContext)
                helper = h
                cp.initialize(h, context, videoSource.capturerObserver)
                capturer = cp
                cp
            }
            // With data saving on, capture runs at 480x360 and 15 fps. If startCapture throws, the
            // method returns false, leaving cameraOn and the track unchanged.
            val started = runCatching {
                // Экономия трафика: 480x360@15 вместо 640x480@24.
                if (AppSettings.callDataSaving()) c.startCapture(480, 360, 15) else c.startCapture(640, 480, 24)
            }.isSuccess
            if (!started) return false
            localVideo.setEnabled(true)
        } else {
            // Errors from stopCapture are ignored, so turning the camera off always succeeds.
            runCatching { capturer?.stopCapture() }
            localVideo.setEnabled(false)
        }
        cameraOn = on
        return true
    }

    /**
     * Does nothing until the camera has been enabled once, because the capturer only exists after
     * that.
     */
    fun switchCamera() { capturer?.switchCamera(null) }

    private fun createCapturer(): CameraVideoCapturer? {
        val e = Camera2Enumerator(context)
        val names = e.deviceNames
        // Prefers a front-facing camera, then any camera. With no cameras it returns null, which
        // makes setCamera return false.
        val front = names.firstOrNull { e.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
        return e.createCapturer(front, null)
    }

    fun close() {
        if (closed) return
        // The flag is set first so observer callbacks stop signalling during teardown. Peers close
        // before the tracks they carry, the factory is disposed before the audio module, and EGL
        // is released last because the helper and codec factories use it.
        closed = true
        localSink.target = null
        peers.keys.toList().forEach { removePeer(it) }
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { helper?.dispose() }
        runCatching { audioTrack.dispose() }
        runCatching { audioSource.dispose() }
        runCatching { localVideo.dispose() }
        runCatching { videoSource.dispose() }
        runCatching { factory.dispose() }
        runCatching { adm.release() }
        runCatching { egl.release() }
    }

    private fun sdpJson(kind: String, sdp: String) = buildJsonObject {
        put("kind", JsonPrimitive(kind))
        put("sdp", JsonPrimitive(sdp))
    }

    /**
     * Both offers and answers ask to receive audio and video. The isActive checks make a callback
     * that arrives after cancellation a no-op.
     */
    private suspend fun createSdp(pc: PeerConnection, offering: Boolean): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) { if (cont.isActive) cont.resume(desc!!) }
                override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error)) }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }
            val cs = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            if (offering) pc.createOffer(obs, cs) else pc.createAnswer(obs, cs)
        }

    private suspend fun setRemote(p: Peer, desc: SessionDescription) {
        setDesc(p.pc, desc, local = false)
        // remoteSet is flipped and the queue drained under one lock, then the candidates are added
        // outside it in arrival order. If setDesc throws, remoteSet stays false and the queued
        // candidates remain.
        val queued = synchronized(p.pending) { p.remoteSet = true; p.pending.toList().also { p.pending.clear() } }
        queued.forEach { p.pc.addIceCandidate(it) }
    }

    /**
     * Resumes on onSetSuccess. On failure it throws an IllegalStateException carrying the
     * library's error text; create callbacks are ignored.
     */
    private suspend fun setDesc(pc: PeerConnection, desc: SessionDescription, local: Boolean) =
        suspendCancellableCoroutine<Unit> { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
                override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
                override fun onSetFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error)) }
            }
            if (local) pc.setLocalDescription(obs, desc) else pc.setRemoteDescription(obs, desc)
        }
}
