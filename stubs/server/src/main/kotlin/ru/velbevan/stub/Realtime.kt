// Stand-in for the app's server, written for development and tests: the realtime WebSocket channel.
package ru.velbevan.stub

import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.websocket.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.*

/**
 * # Realtime channel
 *
 * **Socket:** `ws://<host>:<port>/ws`, authenticated with the same token as HTTP: an
 * `Authorization: Bearer <token>` header or `?token=<token>`. An unknown token gets close code 1008.
 * Every frame either way is one JSON text object with a `type`. WebSocket pings are answered with pongs.
 * Ending the session (logout, DELETE /api/me/sessions…) closes its sockets.
 *
 * Objects below are the same JSON the HTTP API returns, rendered for the receiving user:
 * `Message` (Message.kt), `Chat` (Chat.kt), `User`, `CallInfo`, `GroupCallInfo`.
 *
 * ## Server → client
 * | type | fields | when |
 * |---|---|---|
 * | `ready` | `user_id` | right after the socket is accepted |
 * | `message.new` | `chat_id, message: Message, chat: Chat, silent?: true` | a message, comment (`message.comment_of`) or service message is posted; `message.client_id` echoes the sender's id |
 * | `message.update` | `chat_id, message: Message` | edit, reaction, poll vote/close, live-location update, view-once opened, comment count change |
 * | `message.delete` | `chat_id, ids: [Int], chat: Chat` | deleted for everyone (to all members) or for me (to my sockets only), auto-delete |
 * | `read` | `chat_id, user_id, message_id` | `user_id` read the chat up to `message_id` (sent to all members, the reader too) |
 * | `typing` | `chat_id, user_id, typing: Bool, topic_id?` | another member types (relayed from the client's `typing`) |
 * | `presence` | `user_id, online: Bool, last_seen_at?` | a user with whom I share a chat connects (first socket) or disconnects (last socket), if their privacy lets me see it |
 * | `user.update` | `user: User` | a chat partner changed name, username, avatar, bio or status |
 * | `chat.update` | `chat: Chat` | settings, pins, theme, draft, members, roles, restrictions, join requests, scheduled count, joined a chat |
 * | `chat.remove` | `chat_id` | I left or was removed/banned, the group was deleted, the chat was deleted |
 * | `join.declined` | `chat_id, title` | an admin declined my join request |
 * | `story.new` | `user_id, story_id` | someone whose stories I may see posted one |
 * | `call.incoming` | `call: CallInfo` (status `ringing`, `outgoing:false`) | someone calls me |
 * | `call.update` | `call: CallInfo` | status changes: `active` (accepted; the caller now sends its offer), `declined`, `ended`, `missed` (`cancelled` for the caller), `busy` |
 * | `call.signal` | `call_id, from, data` | the other party's WebRTC signal (`data` = `{kind: offer\|answer\|ice, …}`, passed through) |
 * | `call.media` | `call_id, from, camera?, screen?, muted?` | the other party's media state |
 * | `gcall.update` | `chat_id, call: GroupCallInfo?, left?: userId` | a group call in a chat I belong to starts, changes (join, leave, media flags) or ends (`call` absent) |
 * | `gcall.signal` | `call_id, from, data` | a participant's WebRTC signal addressed to me |
 * | `bot.alert` | `text, show_alert, chat_id, message_id, bot_id` | a bot answered my inline-button press with a text (answerCallbackQuery) |
 * | `error` | `detail` | a client message could not be handled |
 *
 * ## Client → server
 * | type | fields | effect |
 * |---|---|---|
 * | `typing` | `chat_id, typing?: Bool (default true), topic_id?` | `typing` to the other members |
 * | `call.signal` | `call_id, data` | `call.signal` with `from` to the other party of the live call |
 * | `call.media` | `call_id, camera?, screen?, muted?` | `call.media` with `from` to the other party |
 * | `gcall.signal` | `call_id, to, data` | `gcall.signal` with `from` to user `to`, when both are in the call |
 * | `gcall.media` | `call_id, audio?, video?, screen?` | updates my participant flags, then `gcall.update` to the chat |
 * | `ping` | – | `pong` |
 */
fun Route.realtime() {
    webSocket("/ws") {
        val sock = synchronized(S) {
            val t = bearer(call, true)
            val s = t?.let { S.sessions[it] } ?: return@synchronized null
            val u = S.users[s.uid] ?: return@synchronized null
            Sock(u.id, t, Channel(Channel.UNLIMITED)).also {
                val first = S.socks[u.id].isNullOrEmpty()
                S.socks.getOrPut(u.id) { mutableListOf() } += it
                push(u.id, "ready", "user_id" to u.id)
                if (first) { presence(u); cameOnline(u) }
            }
        } ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
        val sender = launch {
            for (e in sock.out) outgoing.send(Frame.Text(e))
            close(CloseReason(CloseReason.Codes.NORMAL, "session ended"))
        }
        try {
            for (f in incoming) if (f is Frame.Text) {
                val o = runCatching { Json.parseToJsonElement(f.readText()) as JsonObject }.getOrNull() ?: continue
                synchronized(S) { try { onClient(sock, o) } catch (e: Exception) { sock.out.trySend(j("type" to "error", "detail" to e.message).toString()) } }
            }
        } finally {
            synchronized(S) {
                S.socks[sock.uid]?.remove(sock)
                S.users[sock.uid]?.takeIf { !it.online }?.let { u ->
                    u.lastSeen = now(); presence(u)
                }
            }
            sock.out.close(); sender.cancel()
        }
    }
}

class Sock(val uid: Int, val token: String, val out: Channel<String>)

fun dropSockets(token: String) = S.socks.values.forEach { l -> l.filter { it.token == token }.forEach { it.out.close() } }

/** Tells the people who share a chat with [u] that it came online or went offline. */
fun presence(u: User) {
    val to = S.chats.values.filter { u.id in it.m && it.kind != "channel" }.flatMap { it.m.keys }.toSet() - u.id
    to.forEach { id -> S.users[id]?.takeIf { sees(u, it, "last_seen") }?.let { push(id, "presence", "user_id" to u.id, "online" to u.online, "last_seen_at" to iso(u.lastSeen).takeIf { !u.online }) } }
}

fun onClient(s: Sock, o: JsonObject) {
    val u = S.users[s.uid] ?: return
    when (o.s("type")) {
        "ping" -> push(u.id, "pong")
        "typing" -> {
            val c = chat(o.i("chat_id") ?: 0).also { it.mem(u) }
            c.m.keys.filter { it != u.id }.forEach { push(it, "typing", "chat_id" to c.id, "user_id" to u.id, "typing" to (o.z("typing") ?: true), "topic_id" to o.i("topic_id")) }
        }
        "call.signal", "call.media" -> {
            val c = S.calls[o.i("call_id") ?: 0]?.takeIf { it.live && (it.caller == u.id || it.callee == u.id) } ?: fail(404, "Звонок не найден")
            push(c.other(u.id), o.s("type")!!, *(o - "type").entries.map { it.key to it.value }.toTypedArray(), "from" to u.id)
        }
        "gcall.signal" -> {
            val g = S.gcalls[o.i("call_id") ?: 0]?.takeIf { u.id in it.parts } ?: fail(404, "Звонок не найден")
            val to = o.i("to")?.takeIf { it in g.parts } ?: fail(404, "Участник не в звонке")
            push(to, "gcall.signal", "call_id" to g.id, "from" to u.id, "data" to o["data"])
        }
        "gcall.media" -> {
            val g = S.gcalls[o.i("call_id") ?: 0] ?: fail(404, "Звонок не найден")
            val f = g.parts[u.id] ?: fail(404, "Вы не в звонке")
            if (!f.listener) { o.z("audio")?.let { f.audio = it }; o.z("video")?.let { f.video = it }; o.z("screen")?.let { f.screen = it } }
            gcallPush(g)
        }
        else -> fail(400, "Неизвестный тип ${o.s("type")}")
    }
}
