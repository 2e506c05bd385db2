// Stand-in for the app's server, written for development and tests: sign-in, sessions, my account and photos.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
fun normPhone(s: String?): String {
    val d = s.orEmpty().filter { it.isDigit() }
    need(d.length in 7..15, 400) { "Проверьте номер телефона" }
    return "+$d"
}
fun mask(s: String?) = s?.let { if ('@' in it) it.take(minOf(2, it.indexOf('@'))) + "***" + it.substring(it.indexOf('@')) else it.take(3) + "*".repeat((it.length - 5).coerceAtLeast(0)) + it.takeLast(2) }
/** Waiting time of a forgotten-password reset (7 days; `-Dstub.reset_delay_sec` shortens it for tests). */
val resetDelay get() = (System.getProperty("stub.reset_delay_sec")?.toLong() ?: 7 * 86400L) * 1000

fun byPhone(phone: String) = S.users.values.firstOrNull { it.phone == phone && !it.deleted }

fun newSession(u: User, platform: String, device: String): Session {
    val s = Session(S.nid(), rnd(40), u.id, platform, device.take(100))
    S.sessions[s.token] = s
    return s
}
fun signIn(u: User, platform: String, device: String) = newSession(u, platform, device).let {
    j("token" to it.token, "user" to uj(u, u), "needs_profile" to u.name.isBlank())
}
fun endSession(s: Session) { S.sessions.remove(s.token); dropSockets(s.token) }
/** The account and its bots become "deleted accounts"; their sessions end. */
fun deleteAccount(me: User) {
    (listOf(me) + S.users.values.filter { it.owner == me.id }).forEach { u ->
        u.deleted = true; u.phone = null; u.email = null; u.token = null
        S.sessions.values.filter { it.uid == u.id }.forEach(::endSession)
    }
    log("account ${me.id} deleted")
}

/** Sends a code: the stand-in prints it and keeps it for GET /stub/codes. */
fun sendCode(phone: String, purpose: String, email: String?): String {
    val c = digits(6)
    S.codes[phone] = Code(c, purpose, email)
    log("$purpose code for $phone (to ${email ?: "-"}): $c")
    return c
}

fun notifyPeers(u: User) {
    val seen = HashSet<Int>()
    S.chats.values.filter { u.id in it.m && it.kind != "channel" }.forEach { c -> c.m.keys.forEach { if (it != u.id && seen.add(it)) S.users[it]?.let { v -> push(v.id, "user.update", "user" to uj(u, v)) } } }
}

fun Route.auth() {
    h("POST", "/api/auth/request-code", false) {
        val phone = normPhone(b.s("phone"))
        val u = byPhone(phone)
        val email = b.s("email")?.trim()?.takeIf { it.isNotEmpty() }
        if (email != null) need(EMAIL.matches(email), 400) { "Проверьте адрес почты" }
        val to = u?.email ?: email
            ?: return@h j("ok" to true, "need_email" to true, "is_new" to (u == null), "phone_masked" to mask(phone))
        sendCode(phone, "login", to)
        j("ok" to true, "channel" to "email", "email_masked" to mask(to), "code_length" to 6, "resend_in" to 60, "is_new" to (u == null), "phone_masked" to mask(phone))
    }
    h("POST", "/api/auth/verify", false) {
        val phone = normPhone(b.s("phone"))
        val c = S.codes[phone]
        need(c != null && c.purpose == "login" && c.code == b.s("code")?.trim(), 400) { "Неверный код" }
        S.codes.remove(phone)
        val u = byPhone(phone) ?: User(S.nid(), phone).also { it.email = c!!.email; S.users[it.id] = it }
        val platform = b.s("platform") ?: "android"
        val device = b.s("device") ?: ""
        if (u.password == null) return@h signIn(u, platform, device)
        val t = rnd(32)
        S.tickets[t] = Ticket(u.id, platform, device)
        j("need_password" to true, "ticket" to t, "hint" to (u.hint ?: ""), "reset_at" to iso(u.resetAt), "reset_ready" to (u.resetAt?.let { it <= now() } == true))
    }
    h("POST", "/api/auth/password", false) {
        val t = S.tickets[b.s("ticket")] ?: fail(400, "Вход устарел, запросите код заново")
        val u = user(t.uid)
        need(u.password == b.s("password"), 400) { "Неверный пароль" }
        S.tickets.remove(b.s("ticket"))
        signIn(u, t.platform, t.device)
    }
    h("POST", "/api/auth/password/reset", false) {
        val t = S.tickets[b.s("ticket")] ?: fail(400, "Вход устарел, запросите код заново")
        val u = user(t.uid)
        val at = u.resetAt ?: (now() + resetDelay).also { u.resetAt = it }
        if (at > now()) return@h j("reset" to true, "reset_at" to iso(at), "reset_ready" to false)
        u.password = null; u.hint = null; u.resetAt = null
        S.tickets.remove(b.s("ticket"))
        signIn(u, t.platform, t.device).with("reset" to true, "reset_ready" to true)
    }
    h("POST", "/api/auth/logout") { endSession(sess) }
    h("GET", "/api/auth/qr/info") { val qr = S.qr[q("token")] ?: nf("QR-код устарел"); need(qr.session == null, 409) { "QR-код уже использован" }; j("platform" to "web", "device" to qr.device, "ip" to qr.ip) }
    h("POST", "/api/auth/qr/approve") {
        val qr = S.qr[b.s("token")]?.takeIf { it.session == null } ?: nf("QR-код устарел")
        qr.session = newSession(me, "web", qr.device).token
    }

    h("GET", "/api/me/sessions") {
        S.sessions.values.filter { it.uid == me.id }.sortedByDescending { it.seen }.map {
            j("id" to it.id, "platform" to it.platform, "device" to it.device, "created_at" to iso(it.created), "last_active_at" to iso(it.seen), "current" to (it === sess))
        }
    }
    h("DELETE", "/api/me/sessions/{sid}") { endSession(S.sessions.values.firstOrNull { it.id == id("sid") && it.uid == me.id } ?: nf()) }
    h("DELETE", "/api/me/sessions") { S.sessions.values.filter { it.uid == me.id && it !== sess }.forEach(::endSession) }
    h("POST", "/api/me/delete/request") {
        val to = me.email ?: fail(400, "К аккаунту не привязана почта")
        sendCode(me.phone ?: "", "delete", to)
        j("email_masked" to mask(to))
    }
    h("POST", "/api/me/delete") {
        val c = S.codes[me.phone ?: ""]
        need(c != null && c.purpose == "delete" && c.code == b.s("code")?.trim(), 400) { "Неверный код" }
        S.codes.remove(me.phone)
        deleteAccount(me)
    }
    h("POST", "/api/me/consent") {
        need(b.z("terms") == true && b.z("personal_data") == true, 400) { "Нужно согласие" }
        me.p["consent_version"] = JsonPrimitive(b.s("version") ?: LEGAL)
        uj(me, me)
    }

    h("GET", "/api/me") { uj(me, me) }
    h("PATCH", "/api/me") {
        for ((k, v) in b) {
            if (!PATCHABLE.matches(k)) continue
            when (k) {
                "name" -> need(!v.jsonPrimitive.contentOrNull.isNullOrBlank(), 400) { "Введите имя" }
                "username" -> {
                    val n = v.jsonPrimitive.contentOrNull?.removePrefix("@").orEmpty()
                    if (n.isEmpty()) { me.p.remove(k); continue }
                    need(USERNAME.matches(n), 400) { "Имя пользователя: 5–32 латинские буквы, цифры или _" }
                    need(usernameFree(n, me.id), 400) { "Это имя пользователя занято" }
                    me.p[k] = JsonPrimitive(n); continue
                }
            }
            me.p[k] = v
        }
        notifyPeers(me)
        uj(me, me)
    }
    h("PUT", "/api/me/password") {
        if (me.password != null) need(b.s("current") == me.password, 400) { "Неверный текущий пароль" }
        val pw = b.s("password").orEmpty()
        need(pw.isNotEmpty(), 400) { "Введите пароль" }
        me.password = pw; me.hint = b.s("hint")?.takeIf { it.isNotBlank() }; me.resetAt = null
        uj(me, me)
    }
    h("POST", "/api/me/password/remove") {
        need(me.password != null && b.s("current") == me.password, 400) { "Неверный пароль" }
        me.password = null; me.hint = null; me.resetAt = null
        uj(me, me)
    }
    h("POST", "/api/me/password/cancel-reset") { me.resetAt = null; uj(me, me) }

    h("POST", "/api/me/avatar") {
        val f = file()
        me.photos.add(0, Photo(S.nid(), store(f.bytes, f.mime, f.name)))
        notifyPeers(me); uj(me, me)
    }
    h("DELETE", "/api/me/avatar") { me.photos.removeFirstOrNull(); notifyPeers(me); uj(me, me) }
    h("DELETE", "/api/me/photos/{pid}") { need(me.photos.removeIf { it.id == id("pid") }, 404) { "Фото не найдено" }; notifyPeers(me); uj(me, me) }
    h("POST", "/api/me/photos/{pid}/main") {
        val ph = me.photos.firstOrNull { it.id == id("pid") } ?: nf("Фото не найдено")
        me.photos.remove(ph); me.photos.add(0, ph)
        notifyPeers(me); uj(me, me)
    }
    h("GET", "/api/users/{uid}/photos") {
        val u = user(id("uid"))
        if (!sees(u, me, "photo")) emptyList() else u.photos.mapIndexed { i, p -> j("id" to p.id, "url" to p.url, "current" to (i == 0)) }
    }
}

private val PATCHABLE = Regex("name|username|bio|birthday|privacy_(phone|last_seen|photo|bio|calls|groups|forwards)|delete_after_months|story_archive|phone_discoverable")
val USERNAME = Regex("[A-Za-z][A-Za-z0-9_]{4,31}")
fun usernameFree(n: String, self: Int) =
    S.users.values.none { it.id != self && !it.deleted && it.username.equals(n, true) } && S.chats.values.none { it.id != self && it.username.equals(n, true) }
