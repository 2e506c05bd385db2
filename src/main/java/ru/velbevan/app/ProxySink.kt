package ru.velbevan.app

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Посредник между видеотреком WebRTC и экраном: кадры идут в [target], пока он задан. */
class ProxySink : VideoSink {
    @Volatile var target: VideoSink? = null

    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
