// Stand-in for the app's server, written for development and tests: users and contacts, privacy, notifications, business, folders, reports, translation.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*

val PRIVACY_KEYS = listOf("phone", "last_seen", "photo", "bio", "calls", "groups", "forwards")
val REPORT_REASONS = setOf("spam", "fraud", "violence", "porn", "drugs", "extremism", "child", "personal", "other")

fun folderOf(b: JsonObject, id: Int) = j("id" to id, "title" to (b.s("title")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Введите название папки")),
    "emoji" to b.s("emoji").orEmpty(), "inc_private" to (b.z("inc_private") ?: false), "inc_groups" to (b.z("inc_groups") ?: false),
    "inc_channels" to (b.z("inc_channels") ?: false), "exclude_muted" to (b.z("exclude_muted") ?: false), "exclude_read" to (b.z("exclude_read") ?: false),
    "include" to b.ints("include").orEmpty(), "exclude" to b.ints("exclude").orEmpty())
/** The same rule as the app's ChatFolder.has, for the folder's owner. */
fun inFolder(f: JsonObject, c: Chat, u: User): Boolean {
    val mb = c.m[u.id] ?: return false
    if (c.id in f.ints("exclude")!!) return false
    if (c.id in f.ints("include")!!) return true
    if (mb.archived) return false
    if (f.z(when (c.kind) { "channel" -> "inc_channels"; "group" -> "inc_groups"; else -> "inc_private" }) != true) return false
    return !(f.z("exclude_muted") == true && mb.muted)
}
class FolderLink(val owner: Int, val folder: Int)
fun Ctx.folder() = me.folders.firstOrNull { it.i("id") == id("fid") } ?: nf("Папка не найдена")

/** Stand-in translation: no translation engine here; it returns the text marked with the target language. */
fun translate(text: String, to: String): Pair<String, String> {
    // Unlike a real translation engine, this stub never translates the words: it guesses the
    // source language only from whether any Cyrillic letter occurs (one such letter makes the text
    // count as ru, anything else counts as en), returns the text unchanged when that guess equals
    // the target, and otherwise only prefixes "[to] ", so translate("Привет", "en") gives "[en]
    // Привет" with source ru.
    val from = if (text.any { it in 'а'..'я' || it in 'А'..'Я' || it == 'ё' }) "ru" else "en"
    return (if (from == to) text else "[$to] $text") to from
}

fun Route.settings() {
    h("GET", "/api/users/search") {
        val t = q("q").orEmpty().trim().removePrefix("@")
        if (t.isEmpty()) return@h emptyList<Any>()
        val phone = t.filter { it.isDigit() }.takeIf { it.length >= 7 }?.let { "+$it" }
        S.users.values.filter { u ->
            u.id != me.id && !u.deleted && (u.name.contains(t, true) || u.username?.contains(t, true) == true ||
                phone != null && u.phone == phone && u.str("phone_discoverable") != "false")
        }.take(50).map { uj(it, me) }
    }
    h("GET", "/api/users/{uid}") { uj(S.users[id("uid")] ?: nf("Пользователь не найден"), me) }
    h("GET", "/api/users/{uid}/common-groups") { val u = user(id("uid")); S.chats.values.filter { it.group && me.id in it.m && u.id in it.m }.map { cj(it, me) } }
    h("POST", "/api/users/{uid}/block") { val u = user(id("uid")); need(u.id != me.id, 400) { "Нельзя заблокировать себя" }; me.blocked += u.id; uj(u, me) }
    h("DELETE", "/api/users/{uid}/block") { val u = user(id("uid")); me.blocked -= u.id; uj(u, me) }
    h("GET", "/api/me/blocked") { me.blocked.mapNotNull { S.users[it] }.map { uj(it, me) } }
    h("POST", "/api/contacts/match") {
        b.strs("phones").orEmpty().mapNotNull { raw ->
            val ph = runCatching { normPhone(raw) }.getOrNull() ?: return@mapNotNull null
            me.book += ph
            byPhone(ph)?.takeIf { it.id != me.id && it.str("phone_discoverable") != "false" }?.let { u -> me.contacts += u.id; j("phone" to raw, "user" to uj(u, me)) }
        }
    }
    h("GET", "/api/contacts/joined") {
        S.users.values.filter { it.id != me.id && !it.deleted && it.phone in me.book }.sortedByDescending { it.created }.map { j("user" to uj(it, me), "joined_at" to iso(it.created)) }
    }
    h("GET", "/api/resolve/{name}") {
        val n = p("name").removePrefix("@")
        S.users.values.firstOrNull { !it.deleted && it.username.equals(n, true) }?.let { return@h j("type" to if (it.bot) "bot" else "user", "id" to it.id, "username" to it.username) }
        val c = S.chats.values.firstOrNull { it.group && it.username.equals(n, true) } ?: nf("Никого с таким именем")
        j("type" to c.kind, "id" to c.id, "username" to c.username)
    }

    h("GET", "/api/me/privacy/exceptions") {
        jv(PRIVACY_KEYS.associateWith { k -> me.privacyEx[k].let { e -> j("allow" to e?.first.orEmpty().mapNotNull { S.users[it] }.map { uj(it, me) }, "deny" to e?.second.orEmpty().mapNotNull { S.users[it] }.map { uj(it, me) }) } })
    }
    h("PUT", "/api/me/privacy/exceptions/{key}") {
        val k = p("key"); need(k in PRIVACY_KEYS, 400) { "Неизвестный раздел" }
        val deny = b.ints("deny").orEmpty()
        me.privacyEx[k] = b.ints("allow").orEmpty().filter { it !in deny } to deny
    }
    h("PATCH", "/api/me/notify") { b.forEach { (k, v) -> if (v is JsonPrimitive && v.booleanOrNull != null) me.p["notify_$k"] = v }; uj(me, me) }
    h("PATCH", "/api/me/look") {
        b.s("emoji_status")?.let { if (it.isEmpty()) me.p.remove("emoji_status") else me.p["emoji_status"] = JsonPrimitive(it); me.statusUntil = null }
        b.i("status_hours")?.let { me.statusUntil = if (it > 0) now() + it * HOUR else null }
        b.s("color")?.let { if (it.isEmpty()) me.p.remove("color") else me.p["color"] = JsonPrimitive(it) }
        notifyPeers(me); uj(me, me)
    }
    h("GET", "/api/me/business") { me.business }
    h("PUT", "/api/me/business") { me.business = b; b }
    h("GET", "/api/me/quick-replies") { me.quick.values.toList() }
    fun Ctx.quick(id: Int): JsonObject {
        val sc = b.s("shortcut")?.trim()?.removePrefix("/")?.takeIf { it.isNotEmpty() } ?: fail(400, "Введите ярлык")
        need(me.quick.values.none { it.s("shortcut") == sc && it.i("id") != id }, 400) { "Такой ярлык уже есть" }
        return j("id" to id, "shortcut" to sc, "text" to (b.s("text")?.takeIf { it.isNotBlank() } ?: fail(400, "Введите текст"))).also { me.quick[id] = it }
    }
    h("POST", "/api/me/quick-replies") { quick(S.nid()) }
    h("PATCH", "/api/me/quick-replies/{qid}") { quick(me.quick[id("qid")]?.let { id("qid") } ?: nf()) }
    h("DELETE", "/api/me/quick-replies/{qid}") { me.quick.remove(id("qid")) }
    h("POST", "/api/reports") {
        val r = b.s("reason"); need(r in REPORT_REASONS, 400) { "Выберите причину" }
        S.reports += b.with("from" to me.id, "at" to iso(now()))
        log("report from ${me.id}: $b")
    }
    h("PUT", "/api/me/push-token") { me.push = b.s("fcm_token") }
    h("POST", "/api/admin/auth/link") { need(uj(me, me).z("is_admin") == true) { "Только для администраторов" }; j("url" to "$origin/admin/login?code=${rnd(32)}") }

    h("GET", "/api/folders") { me.folders }
    h("POST", "/api/folders") { folderOf(b, S.nid()).also { me.folders += it } }
    h("PATCH", "/api/folders/{fid}") { val f = folder(); folderOf(b, f.i("id")!!).also { me.folders[me.folders.indexOf(f)] = it } }
    h("DELETE", "/api/folders/{fid}") { me.folders.remove(folder()) }
    h("PUT", "/api/folders/order") {
        val ids = b.ints("ids").orEmpty()
        me.folders.sortBy { f -> ids.indexOf(f.i("id")).let { if (it < 0) Int.MAX_VALUE else it } }
        me.folders
    }
    h("POST", "/api/folders/{fid}/share") {
        val f = folder()
        val t = S.folderLinks.entries.firstOrNull { it.value.owner == me.id && it.value.folder == f.i("id") }?.key ?: rnd(16).also { S.folderLinks[it] = FolderLink(me.id, f.i("id")!!) }
        j("token" to t, "url" to "$origin/app/folder/$t", "count" to S.chats.values.count { it.group && inFolder(f, it, me) })
    }
    fun Ctx.link(): Pair<User, JsonObject> {
        val l = S.folderLinks[p("t")] ?: nf("Ссылка недействительна")
        val o = user(l.owner)
        return o to (o.folders.firstOrNull { it.i("id") == l.folder } ?: nf("Папка удалена"))
    }
    h("GET", "/api/folders/link/{t}") {
        val (o, f) = link()
        j("title" to f.s("title"), "emoji" to f.s("emoji"), "owner" to o.name, "chats" to S.chats.values.filter { it.group && inFolder(f, it, o) }.map {
            j("id" to it.id, "kind" to it.kind, "title" to it.title, "avatar" to it.avatar, "members_count" to it.m.size, "is_member" to (me.id in it.m), "approval" to it.flag("join_approval"))
        })
    }
    h("POST", "/api/folders/link/{t}/add") {
        val (o, f) = link()
        val ids = b.ints("chat_ids").orEmpty().filter { id -> S.chats[id]?.let { it.group && inFolder(f, it, o) } == true }
        ids.forEach { id -> val c = S.chats[id]!!; if (me.id !in c.bans) { if (c.flag("join_approval")) c.reqs[me.id] = now() else join(c, me) } }
        folderOf(f.with("include" to ids, "exclude" to null, "inc_private" to false, "inc_groups" to false, "inc_channels" to false), S.nid()).also { me.folders += it }
    }

    h("POST", "/api/translate") {
        val c = chat(b.i("chat_id") ?: nf()).also { it.mem(me) }; val m = msg(c, b.i("message_id") ?: nf())
        val (t, from) = translate(m.text, b.s("to") ?: "ru")
        j("text" to t, "from" to from)
    }
    h("POST", "/api/translate/batch") {
        val c = chat(b.i("chat_id") ?: nf()).also { it.mem(me) }; val to = b.s("to") ?: "ru"
        jv(b.ints("message_ids").orEmpty().mapNotNull { S.msgs[it]?.takeIf { m -> m.chat == c.id && visible(c, m, me.id, true) } }.associate { m ->
            val (t, from) = translate(m.text, to)
            m.id.toString() to j("text" to t, "from" to from, "same" to (from == to))
        })
    }
    // Stand-in transcription: no speech engine here, so it says so.
    h("POST", "/api/chats/{id}/messages/{mid}/transcribe") {
        val m = msg(myChat(), id("mid"))
        need(m.att?.s("kind") in setOf("voice", "round", "video"), 400) { "Расшифровать можно голосовое или видео" }
        j("text" to "Расшифровка недоступна: сервер работает без сети")
    }
}
