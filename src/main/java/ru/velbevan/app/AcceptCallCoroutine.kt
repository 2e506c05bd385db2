/*
 * Accepts an incoming call. Ringing stops and the call is marked joined before the server accept.
 * Then audio, the call service and a fresh engine start.
 */
package ru.velbevan.app

import android.app.Application

internal class AcceptCallCoroutine(
    private val model: AppViewModel,
    private val c: CallInfo,
) {
        suspend fun run() {
        model.calls.stopRinging()
        model.callJoined = true
        try {
            val r = model.api.acceptCall(c.id)
            // Falls back to the local call info when the response has no call.
            model.call = r.call ?: c
            model.callIce = r.iceServers
            model.calls.startCallAudio()
            CallService.start(model.getApplication<Application>(), model.callTitle(c))
            model.callEngine = model.newEngine()
            if (model.wantCamera) model.applyCamera(true)
            // Offer и кандидаты, пришедшие до ответа сервера, — новому движку.
            model.earlySignals.toList().also { model.earlySignals.clear() }.forEach { runCatching { model.callEngine?.handleSignal(it) } }
        } catch (e: ApiException) {
            model.toast(e.message); model.finishCall(null)
        }
    }
}
