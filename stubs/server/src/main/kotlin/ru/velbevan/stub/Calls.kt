// Stand-in for the app's server, written for development and tests: 1:1 calls and group calls (media and signalling go over /ws).
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*

class Call(val id: Int, val chat: Int, val caller: Int, val callee: Int, val video: Boolean) {
    var status = "ringing"
    val created = now()
    var answered: Long? = null
    var ended: Long? = null
    val live get() = status == "ringing" || status == "active"
    fun other(uid: Int) = if (uid == caller) callee else caller
}
class Flags(var audio: Boolean, var video: Boolean, val listener: Boolean) { var screen = false }
class GCall(val id: Int, val chat: Int, val by: Int) { val parts = LinkedHashMap<Int, Flags>() }

/** No STUN/TURN here: peers on one machine or network connect through host candidates. */
val ICE = emptyList<JsonObject>()
const val RING_MS = 45_000L
const val GCALL_MAX = 8

fun callJ(c: Call, v: Int) = j("id" to c.id, "chat_id" to c.chat, "caller_id" to c.caller, "callee_id" to c.callee,
    "status" to if (c.status == "missed" && v == c.caller) "cancelled" else c.status, "outgoing" to (v == c.caller),
    "created_at" to iso(c.created), "answered_at" to iso(c.answered), "ended_at" to iso(c.ended),
    "duration" to (c.answered?.let { a -> ((c.ended ?: now()) - a) / 1000 } ?: 0), "peer" to S.users[c.other(v)]?.let { uj(it, S.users[v]) }, "video" to c.video)
fun callResp(c: Call?, v: User) = j("call" to c?.let { callJ(it, v.id) }, "ice_servers" to ICE)
fun callPush(c: Call) = listOf(c.caller, c.callee).forEach { push(it, "call.update", "call" to callJ(c, it)) }
fun endCall(c: Call, status: String) { c.status = status; c.ended = now(); callPush(c) }
fun liveCall(uid: Int) = S.calls.values.firstOrNull { it.live && (it.caller == uid || it.callee == uid) }

fun gcj(g: GCall?) = g?.let { j("id" to it.id, "chat_id" to it.chat, "started_by" to it.by,
    "participants" to it.parts.map { (u, f) -> j("user_id" to u, "audio" to f.audio, "video" to f.video, "screen" to f.screen, "listener" to f.listener) }) }
fun gcallPush(g: GCall, left: Int? = null) = S.chats[g.chat]?.users()?.forEach { push(it.id, "gcall.update", "chat_id" to g.chat, "call" to gcj(S.chats[g.chat]?.gcall), "left" to left) }
fun leaveCall(g: GCall, u: User) {
    g.parts.remove(u.id) ?: return
    if (g.parts.isEmpty()) { S.gcalls.remove(g.id); S.chats[g.chat]?.gcall = null }
    gcallPush(g, u.id)
}

fun Ctx.call() = S.calls[id("cid")]?.takeIf { it.caller == me.id || it.callee == me.id } ?: nf("Звонок не найден")

fun Route.calls() {
    h("POST", "/api/calls") {
        val c = chat(b.i("chat_id") ?: nf()).also { it.mem(me) }
        val p = c.peer(me)?.takeIf { c.kind == "direct" } ?: fail(400, "Звонить можно в личном чате")
        need(!p.bot && !p.deleted && sees(p, me, "calls") && me.id !in p.blocked) { "Пользователь ограничил звонки" }
        need(liveCall(me.id) == null, 409) { "У вас уже идёт звонок" }
        val call = Call(S.nid(), c.id, me.id, p.id, b.z("video") == true)
        S.calls[call.id] = call
        if (liveCall(p.id)?.let { it !== call } == true) { call.status = "busy"; call.ended = now() }
        else push(p.id, "call.incoming", "call" to callJ(call, p.id))
        callResp(call, me)
    }
    h("POST", "/api/calls/{cid}/accept") {
        val c = call(); need(c.callee == me.id && c.status == "ringing", 409) { "Звонок уже завершён" }
        c.status = "active"; c.answered = now(); callPush(c); callResp(c, me)
    }
    h("POST", "/api/calls/{cid}/decline") {
        val c = call()
        if (c.live) endCall(c, when { c.status == "active" -> "ended"; c.callee == me.id -> "declined"; else -> "missed" })
        callResp(c, me)
    }
    h("POST", "/api/calls/{cid}/end") {
        val c = call()
        if (c.live) endCall(c, when { c.status == "active" -> "ended"; c.callee == me.id -> "declined"; else -> "missed" })
        callResp(c, me)
    }
    h("GET", "/api/calls/active") { callResp(liveCall(me.id), me) }
    h("GET", "/api/calls") { S.calls.values.filter { it.caller == me.id || it.callee == me.id }.reversed().take(100).map { callJ(it, me.id) } }

    h("GET", "/api/chats/{id}/gcall") { j("call" to gcj(myChat().gcall)) }
    h("POST", "/api/chats/{id}/gcall/join") {
        val c = myChat(); val mb = c.mem(me)
        need(c.group, 400) { "Групповой звонок — только в группе или канале" }
        val listener = c.kind == "channel" && !mb.admin
        val g = c.gcall ?: run {
            need(!listener) { "Трансляцию начинает администратор канала" }
            GCall(S.nid(), c.id, me.id).also { c.gcall = it; S.gcalls[it.id] = it }
        }
        if (!listener && me.id !in g.parts) need(g.parts.values.count { !it.listener } < GCALL_MAX, 409) { "В звонке уже $GCALL_MAX участников" }
        val peers = g.parts.keys.filter { it != me.id }
        g.parts[me.id] = Flags(!listener && b.z("audio") != false, !listener && b.z("video") == true, listener)
        gcallPush(g)
        j("call" to gcj(g), "ice_servers" to ICE, "peers" to peers, "listener" to listener)
    }
    h("POST", "/api/gcalls/{gid}/leave") { val g = S.gcalls[id("gid")] ?: nf("Звонок завершён"); leaveCall(g, me) }
}

fun callTick() = S.calls.values.filter { it.status == "ringing" && now() - it.created > RING_MS }.forEach { endCall(it, "missed") }
