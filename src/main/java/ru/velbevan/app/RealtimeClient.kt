package ru.velbevan.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Канал реального времени: WebSocket на api.http к /ws. Входящие события идут в [events],
 * состояние связи — в [connected]; после обрыва переподключается, пока не вызван [stop].
 */
class RealtimeClient(private val api: Api, private val token: () -> String?) {
    private val _events = MutableSharedFlow<JsonObject>(extraBufferCapacity = 1024)
    val events: SharedFlow<JsonObject> = _events
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var ws: WebSocket? = null
    @Volatile private var wanted = false

    @Synchronized fun start() {
        wanted = true
        if (ws == null) open()
    }

    @Synchronized fun stop() {
        wanted = false
        ws?.close(1000, null)
        ws = null
        _connected.value = false
    }

    /** Отправить событие; false — канал сейчас закрыт. */
    fun send(o: JsonObject): Boolean = ws?.send(o.toString()) ?: false

    private fun open() {
        val t = token() ?: return
        val url = api.baseUrl.replaceFirst("http", "ws").trimEnd('/') + "/ws"
        val req = Request.Builder().url(url).header("Authorization", "Bearer $t").build()
        ws = api.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (ws === webSocket) _connected.value = true
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = runCatching { appJson.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                _events.tryEmit(o)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                // 1008: токен не принят — без нового входа переподключаться незачем.
                if (code == 1008) wanted = false
                dropped(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    private fun dropped(s: WebSocket) {
        synchronized(this) {
            if (ws !== s) return
            ws = null
            _connected.value = false
        }
        scope.launch {
            delay(2000)
            synchronized(this@RealtimeClient) { if (wanted && ws == null) open() }
        }
    }
}
