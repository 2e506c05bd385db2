/*
 * Handles call connection state: marks connected and stops ringing, or hangs up on failure.
 */
package ru.velbevan.app

import org.webrtc.PeerConnection

/** Реакция на смену состояния соединения звонка. */
fun AppViewModel.peerStateChanged(s: PeerConnection.PeerConnectionState) {
    // States other than CONNECTED and FAILED do nothing.
    when (s) {
        PeerConnection.PeerConnectionState.CONNECTED -> { callConnected = true; calls.stopRinging(); sendMediaState() }
        PeerConnection.PeerConnectionState.FAILED -> { toast("Не удалось соединиться"); hangupCall() }
        else -> Unit
    }
}
