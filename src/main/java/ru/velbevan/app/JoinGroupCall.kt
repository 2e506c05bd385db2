package ru.velbevan.app

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun AppViewModel.joinGroupCall(chatId: Int) {
    viewModelScope.launch {
        try {
            val j = api.joinGroupCall(chatId, false)
            val eng = GroupCallEngine(getApplication<Application>(), j.iceServers,
                { to, data ->
                    rt.send(buildJsonObject {
                        put("type", "gcall.signal")
                        put("call_id", j.call.id); put("to", to); put("data", data)
                    })
                },
                { uid, st -> viewModelScope.launch(Dispatchers.Main) { gcPeerStates[uid] = st.name } },
                j.listener)
            gcListener = j.listener
            gcEngine = eng; gcall = j.call
            gcalls[chatId] = j.call
            gcMuted = false; gcCamera = false; gcMinimized = false; gcVersion++
            calls.startCallAudio(); calls.setSpeaker(true)
            // Only a non-listener join starts CallService; a listener join is held muted instead.
            if (!j.listener) CallService.start(getApplication<Application>(), chats[chatId]?.title ?: "Групповой звонок")
            else gcMuted = true
            // Each existing peer is dialled in its own IO coroutine, and runCatching drops a
            // failed dial so the other peers still get called.
            j.peers.forEach { uid ->
                launch(Dispatchers.IO) { runCatching { eng.call(uid) } }
            }
        } catch (e: ApiException) {
            toast(e.message)
        }
    }
}
