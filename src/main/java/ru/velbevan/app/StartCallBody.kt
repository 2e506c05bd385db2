package ru.velbevan.app

import android.app.Application

/** Начать исходящий звонок. */
private suspend fun AppViewModel.startCallBody(chatId: Int, video: Boolean) {
    try {
        val r = api.startCall(chatId, video)
        // With no call in the reply, return before any call state changes.
        val c = r.call ?: return
        call = c
        wantCamera = video
        callCamera = false; peerCamera = false
        callJoined = true
        callConnected = false; callEndText = null; callMuted = false
        callIce = r.iceServers
        // Busy is checked after state is set, so finishCall sees the new call.
        if (c.status == "busy") { finishCall("Линия занята"); return }
        calls.startOutgoing()
        CallService.start(getApplication<Application>(), callTitle(c))
    } catch (e: ApiException) { toast(e.message) }
}
