// Stand-in for the app's server, written for development and tests: models, state and their JSON per viewer.
package ru.velbevan.stub

import kotlinx.serialization.json.*

/** All state; every access holds `synchronized(S)`. Replaced by StubServer.start(). */
lateinit var S: State

class State {
    private var seq = 0
    /** One id sequence for everything, so ids only grow. */
    fun nid() = ++seq
    val users = LinkedHashMap<Int, User>()
    val sessions = HashMap<String, Session>()
    val codes = HashMap<String, Code>()
    val tickets = HashMap<String, Ticket>()
    val qr = HashMap<String, Qr>()
    val chats = LinkedHashMap<Int, Chat>()
    val msgs = HashMap<Int, Msg>()
    val blobs = HashMap<String, Blob>()
    val uploads = HashMap<Int, Upload>()
    val chunks = HashMap<String, Chunk>()
    val packs = LinkedHashMap<String, Pack>()
    val stories = LinkedHashMap<Int, Story>()
    val calls = LinkedHashMap<Int, Call>()
    val gcalls = HashMap<Int, GCall>()
    val folderLinks = HashMap<String, FolderLink>()
    val reports = mutableListOf<JsonObject>()
    val socks = HashMap<Int, MutableList<Sock>>()
    val botQueue = HashMap<Int, MutableList<JsonObject>>()
    val callbacks = HashMap<String, Pair<Int, Int>>()
    /** Read receipts: (chat, user) → message id → when. */
    val reads = HashMap<Pair<Int, Int>, java.util.TreeMap<Int, Long>>()
    /** Join requests made through an invite link: (chat, user) → link id. */
    val pendingLinks = HashMap<Pair<Int, Int>, Int>()
    var updSeq = 0
}

class Session(val id: Int, val token: String, val uid: Int, val platform: String, val device: String) { val created = now(); var seen = now() }
class Code(val code: String, val purpose: String, val email: String?)
class Ticket(val uid: Int, val platform: String, val device: String)
class Qr(val device: String, val ip: String) { var session: String? = null }
class Blob(val bytes: ByteArray, val mime: String)
class Photo(val id: Int, val url: String)

class User(val id: Int, var phone: String?) {
    var email: String? = null
    /** Profile and settings fields kept as sent: name, username, bio, birthday, privacy_*, notify_*, … */
    val p = LinkedHashMap<String, JsonElement>()
    var password: String? = null
    var hint: String? = null
    var resetAt: Long? = null
    val photos = mutableListOf<Photo>() // the first one is the avatar
    val blocked = linkedSetOf<Int>()
    val contacts = linkedSetOf<Int>()
    val book = HashSet<String>() // phone numbers matched from the address book
    val close = linkedSetOf<Int>()
    val privacyEx = HashMap<String, Pair<List<Int>, List<Int>>>()
    var business = EMPTY
    val quick = LinkedHashMap<Int, JsonObject>()
    val gifs = mutableListOf<JsonObject>()
    val packs = mutableListOf<String>()
    val folders = mutableListOf<JsonObject>()
    val created = now()
    var lastSeen = now()
    var deleted = false
    var bot = false
    var owner = 0
    var token: String? = null
    var commands: JsonElement? = null // setMyCommands
    var push: String? = null
    var statusUntil: Long? = null
    fun str(k: String) = (p[k] as? JsonPrimitive)?.contentOrNull
    val name get() = if (deleted) "Удалённый аккаунт" else str("name") ?: ""
    val username get() = str("username")
    val online get() = !S.socks[id].isNullOrEmpty()
}

class Member(val uid: Int, var role: String? = null) {
    var title = ""
    var rights = listOf<String>()
    var until: Long? = null // read-only until (Long.MAX_VALUE = for good)
    var noMedia = false
    val joined = now()
    var joinMsg = 0
    var lastRead = 0
    var pinned: Long? = null
    var muted = false
    var mutedUntil: Long? = null
    var archived = false
    var draft = ""
    var draftAt: Long? = null
    var unread = false
    var translateTo: String? = null
    var cleared = 0
    var hidden = false
    var lastSent = 0L
    var theme: JsonObject? = null
    var link: Int? = null
    val admin get() = role == "owner" || role == "admin"
}

class Link(val id: Int, val token: String, val title: String, val expires: Long?, val limit: Int, val approval: Boolean) {
    var revoked = false
    val joined = LinkedHashMap<Int, Long>()
}
class Topic(val id: Int, var title: String, var emoji: String) { var closed = false }

class Chat(val id: Int, val kind: String, var title: String? = null) {
    var about: String? = null
    var avatar: String? = null
    var username: String? = null
    val m = LinkedHashMap<Int, Member>()
    /** Group settings as sent: slow_mode, hide_history, perm_media, perm_invite, comments, forum, … */
    val set = LinkedHashMap<String, JsonElement>()
    var reactions: List<String>? = null
    var theme: JsonObject? = null
    var autoDelete = 0
    val pins = mutableListOf<Int>()
    var invite = rnd(16)
    val links = LinkedHashMap<Int, Link>()
    val bans = LinkedHashMap<Int, Long>()
    val reqs = LinkedHashMap<Int, Long>()
    val log = mutableListOf<JsonObject>()
    val topics = LinkedHashMap<Int, Topic>()
    val msgs = mutableListOf<Msg>()
    val sched = mutableListOf<Sched>()
    var gcall: GCall? = null
    /** Member count changes (time, +1 joined / -1 left) for statistics. */
    val joins = mutableListOf<Pair<Long, Int>>()
    val created = now()
    var updated = now()
    val group get() = kind == "group" || kind == "channel"
    fun flag(k: String, def: Boolean = false) = (set[k] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() ?: def
    fun num(k: String) = (set[k] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
    fun mem(u: User) = m[u.id] ?: fail(403, "Вы не участник этого чата")
    fun users() = m.keys.mapNotNull { S.users[it] }
    fun peer(u: User) = if (kind == "direct") m.keys.firstOrNull { it != u.id }?.let { S.users[it] } else null
}

class Poll(val question: String, val options: List<String>, val anonymous: Boolean, val multiple: Boolean, val quiz: Boolean, val correct: Int?, val explanation: String?) {
    val votes = LinkedHashMap<Int, List<Int>>()
    var closed = false
}

class Msg(val id: Int, val chat: Int, val from: Int, var text: String) {
    var at = now()
    var cid: String? = null
    var replyTo: Int? = null
    var edited: Long? = null
    var deleted = false
    var att: JsonObject? = null
    val reacts = LinkedHashMap<Int, String>()
    var fwd: JsonObject? = null
    var group: String? = null
    var service: String? = null
    val views = HashSet<Int>()
    var commentOf: Int? = null
    var comments = 0
    var poll: Poll? = null
    var markup: JsonElement? = null
    var effect: String? = null
    var story: JsonObject? = null
    var topic: Int? = null
    var author: String? = null
    var quote: String? = null
    var ext: JsonObject? = null
    var auto: String? = null
    var senderChat: JsonObject? = null
    var emoji: JsonObject? = null
    var imported: JsonObject? = null
    var silent = false
    var ttl = 0
    val hidden = HashSet<Int>()
    val opened = HashMap<Int, Long>()
    val done = HashSet<Int>()
    val mentions = HashSet<Int>()
}

class Sched(val id: Int, val chat: Int, val from: Int, val body: JsonObject, val at: Long?, val silent: Boolean, val whenOnline: Boolean)

// ---------------------------------------------------------------- privacy

/** Whether [v] may see [u]'s [key]: phone, last_seen, photo, bio, calls, groups, forwards. */
fun sees(u: User, v: User?, key: String): Boolean {
    if (v == null) return false
    if (v.id == u.id) return true
    if (v.id in u.blocked) return false
    u.privacyEx[key]?.let { (allow, deny) -> if (v.id in deny) return false; if (v.id in allow) return true }
    return when (u.str("privacy_$key") ?: if (key == "phone") "contacts" else "all") {
        "all", "everybody" -> true
        "contacts" -> v.id in u.contacts
        else -> false
    }
}

private val SELF_ONLY = Regex("privacy_.*|notify_.*|delete_after_months|story_archive|phone_discoverable|consent_version")
const val LEGAL = "1"

fun uj(u: User, v: User?): JsonObject {
    val self = v?.id == u.id
    val m = LinkedHashMap<String, Any?>()
    if (!u.deleted) u.p.forEach { (k, x) -> if (self || !SELF_ONLY.matches(k)) m[k] = x }
    if (u.statusUntil?.let { it < now() } == true) m.remove("emoji_status")
    if (!self && !sees(u, v, "bio")) { m.remove("bio"); m.remove("birthday") }
    val seen = sees(u, v, "last_seen")
    m += mapOf(
        "id" to u.id, "name" to u.name,
        "online" to (seen && u.online), "last_seen_at" to iso(u.lastSeen).takeIf { seen && !u.online },
        "avatar" to u.photos.firstOrNull()?.url?.takeIf { !u.deleted && sees(u, v, "photo") },
        "phone" to u.phone?.takeIf { !u.deleted && sees(u, v, "phone") },
        "blocked" to (v != null && u.id in v.blocked), "is_bot" to u.bot,
        "can_call" to (!u.bot && !u.deleted && sees(u, v, "calls")),
    )
    if (self) m += mapOf(
        "email" to u.email, "phone_verified" to true, "has_password" to (u.password != null), "password_hint" to u.hint,
        "password_reset_at" to iso(u.resetAt), "legal_version" to LEGAL, "is_admin" to (u.id == S.users.keys.first()),
    )
    return jv(m) as JsonObject
}

// ---------------------------------------------------------------- messages

fun label(m: Msg): String = m.text.ifBlank {
    val a = m.att ?: return ""
    when (a.s("kind")) {
        "image" -> if (a.z("gif") == true) "GIF" else "Фото"
        "video" -> "Видео"; "round" -> "Видеосообщение"; "voice" -> "Голосовое сообщение"
        "sticker" -> "Стикер ${a.s("emoji") ?: ""}".trim(); "poll" -> "Опрос: ${a.s("question")}"
        "location" -> "Геопозиция"; "contact" -> "Контакт: ${a.s("name")}"; "dice" -> a.s("emoji") ?: "🎲"
        else -> a.s("name") ?: "Файл"
    }
}

fun senderTitle(m: Msg) = m.senderChat?.s("title") ?: S.users[m.from]?.name

fun pj(p: Poll, v: Int): JsonObject {
    val mine = p.votes[v].orEmpty()
    val reveal = p.closed || mine.isNotEmpty()
    return j(
        "total_voters" to p.votes.size,
        "options" to p.options.indices.map { i -> val who = p.votes.filter { i in it.value }.keys; j("votes" to who.size, "voters" to if (p.anonymous) null else who.toList()) },
        "chosen" to mine, "closed" to p.closed,
        "correct" to p.correct.takeIf { p.quiz && reveal }, "explanation" to p.explanation.takeIf { p.quiz && reveal },
    )
}

fun mj(m: Msg, v: Int): JsonObject {
    val r = m.replyTo?.let { S.msgs[it] }
    var a = m.att
    if (a != null && a.z("once") == true && v != m.from) a = when {
        v in m.done -> a.with("url" to "", "thumb" to null, "expired" to true)
        v in m.opened -> a.with("opened_at" to iso(m.opened[v]))
        else -> a.with("url" to "", "thumb" to null) // revealed by POST …/once
    }
    // The sender's copy records when the peer first opened it.
    if (a != null && a.z("once") == true && v == m.from && m.opened.isNotEmpty()) a = a.with("opened_at" to iso(m.opened.values.min()))
    return j(
        "id" to m.id, "chat_id" to m.chat, "sender_id" to m.from, "text" to m.text, "client_id" to m.cid,
        "created_at" to iso(m.at), "reply_to_id" to m.replyTo,
        "reply_to" to r?.let { j("id" to it.id, "sender_id" to it.from, "text" to label(it), "deleted" to it.deleted, "sender_title" to senderTitle(it)) },
        "edited_at" to iso(m.edited), "deleted" to m.deleted, "attachment" to a,
        "reactions" to m.reacts.entries.groupBy({ it.value }, { it.key }).map { (e, ids) -> j("emoji" to e, "user_ids" to ids) },
        "forwarded_from" to m.fwd, "group_id" to m.group, "service" to m.service, "views" to m.views.size,
        "comment_of" to m.commentOf, "comments_count" to m.comments, "poll" to m.poll?.let { pj(it, v) },
        "reply_markup" to m.markup, "effect" to m.effect, "story_reply" to m.story, "topic_id" to m.topic,
        "author" to m.author, "quote" to m.quote, "reply_ext" to m.ext, "auto" to m.auto,
        "sender_chat" to m.senderChat, "custom_emoji" to m.emoji, "imported" to m.imported,
    )
}

/** Whether [uid] sees [m] in its chat's history (comments are listed under their post only). */
fun visible(c: Chat, m: Msg, uid: Int, comments: Boolean = false): Boolean {
    val mb = c.m[uid]
    return !m.deleted && uid !in m.hidden && (comments || m.commentOf == null) &&
        (mb == null || m.id > mb.cleared && (!c.flag("hide_history") || m.id > mb.joinMsg || mb.admin))
}
fun history(c: Chat, uid: Int) = c.msgs.filter { visible(c, it, uid) }

// ---------------------------------------------------------------- chats

val ALL_RIGHTS = listOf("info", "delete", "ban", "invite", "pin", "admins", "anon")
fun rights(mb: Member?) = when (mb?.role) { "owner" -> ALL_RIGHTS.filter { it != "anon" || it in mb.rights }; "admin" -> mb.rights; else -> emptyList() }

fun cj(c: Chat, v: User): JsonObject {
    val mb = c.m[v.id] ?: Member(v.id)
    val h = history(c, v.id)
    val t = now()
    val muted = mb.muted && (mb.mutedUntil?.let { it > t } ?: true)
    val m = LinkedHashMap<String, Any?>(c.set)
    m += mapOf(
        "id" to c.id, "kind" to c.kind,
        "peer" to when (c.kind) { "direct" -> c.peer(v)?.let { uj(it, v) }; "saved" -> uj(v, v); else -> null },
        "last_message" to h.lastOrNull()?.let { mj(it, v.id) },
        "unread_count" to h.count { it.id > mb.lastRead && it.from != v.id && it.service == null },
        "unread_mentions" to h.count { it.id > mb.lastRead && v.id in it.mentions },
        "auto_delete" to c.autoDelete, "my_last_read_message_id" to mb.lastRead,
        "peer_last_read_message_id" to (c.m.values.filter { it.uid != v.id }.maxOfOrNull { it.lastRead } ?: 0),
        "updated_at" to iso(c.updated), "pinned" to (mb.pinned != null), "pinned_at" to iso(mb.pinned),
        "muted" to muted, "muted_until" to iso(mb.mutedUntil).takeIf { muted }, "archived" to mb.archived,
        "draft" to mb.draft.takeIf { it.isNotEmpty() }?.let { j("text" to it, "date" to iso(mb.draftAt)) },
        "pinned_message" to c.pins.lastOrNull()?.let { S.msgs[it] }?.let { mj(it, v.id) }, "pinned_ids" to c.pins,
        "scheduled_count" to c.sched.count { it.from == v.id },
        "title" to (c.title ?: if (c.kind == "saved") "Избранное" else null), "about" to c.about, "avatar" to c.avatar,
        "members_count" to c.m.size.coerceAtLeast(if (c.kind == "direct") 2 else 1), "my_role" to mb.role, "username" to c.username,
        "my_rights" to rights(mb), "join_requests" to c.reqs.size.takeIf { mb.admin }, "theme" to (mb.theme ?: c.theme),
        "bot_commands" to c.peer(v)?.takeIf { c.kind == "direct" && it.bot }?.commands,
        "marked_unread" to mb.unread, "reactions" to c.reactions, "translate_to" to mb.translateTo,
        "my_restriction" to (if (mb.until?.let { it > t } == true || mb.noMedia) j("until" to untilIso(mb.until?.takeIf { it > t }),
            "forever" to (mb.until == Long.MAX_VALUE), "read_only" to (mb.until?.let { it > t } ?: false), "no_media" to mb.noMedia) else null),
    )
    return jv(m) as JsonObject
}

// ---------------------------------------------------------------- helpers used everywhere

fun user(id: Int) = S.users[id]?.takeIf { !it.deleted } ?: nf("Пользователь не найден")
fun chat(id: Int) = S.chats[id] ?: nf("Чат не найден")
fun msg(c: Chat, id: Int) = S.msgs[id]?.takeIf { it.chat == c.id && !it.deleted } ?: nf("Сообщение не найдено")
fun Ctx.myChat(n: String = "id") = chat(id(n)).also { it.mem(me) }

/** Sends one realtime event to every socket of [uid]. */
fun push(uid: Int, type: String, vararg p: Pair<String, Any?>) {
    val ev = j("type" to type, *p).toString()
    S.socks[uid]?.forEach { it.out.trySend(ev) }
}
fun chatUpdate(c: Chat) = c.users().forEach { push(it.id, "chat.update", "chat" to cj(c, it)) }
fun msgUpdate(c: Chat, m: Msg) = c.users().forEach { if (visible(c, m, it.id, true)) push(it.id, "message.update", "chat_id" to c.id, "message" to mj(m, it.id)) }

fun logAction(c: Chat, actor: User, action: String, title: String, target: User? = null, details: String = "") {
    c.log += j("id" to S.nid(), "action" to action, "title" to title, "actor" to j("id" to actor.id, "name" to actor.name),
        "target" to target?.let { j("id" to it.id, "name" to it.name) }, "details" to details, "created_at" to iso(now()))
}
