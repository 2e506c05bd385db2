// Stand-in for the app's server, written for development and tests: chats, per-chat settings and messages.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*
import java.time.Instant
import java.time.ZoneOffset
import kotlin.random.Random

fun direct(a: User, b: User) = S.chats.values.firstOrNull { it.kind == "direct" && a.id in it.m && b.id in it.m }
fun openDirect(a: User, b: User): Chat = direct(a, b) ?: Chat(S.nid(), "direct").also {
    it.m[a.id] = Member(a.id); it.m[b.id] = Member(b.id).apply { hidden = true }; S.chats[it.id] = it
}
fun saved(u: User): Chat = S.chats.values.firstOrNull { it.kind == "saved" && u.id in it.m }
    ?: Chat(S.nid(), "saved").also { it.m[u.id] = Member(u.id); S.chats[it.id] = it }

/** Checks that [u] may post to [c] now. */
fun canSend(c: Chat, u: User, media: Boolean, comment: Boolean = false) {
    val mb = c.mem(u)
    c.peer(u)?.let { p ->
        need(!p.deleted) { "Аккаунт удалён" }
        need(u.id !in p.blocked) { "Пользователь ограничил отправку вам сообщений" }
    }
    if (c.kind == "channel" && !comment) need(mb.admin) { "Публиковать в канале могут только администраторы" }
    if (!c.group || mb.admin) return
    mb.until?.let { need(it < now()) { "Вы можете только читать этот чат" } }
    if (media) {
        need(!mb.noMedia && c.flag("perm_media", true)) { "Отправка медиа в этом чате ограничена" }
        need(now() - mb.joined >= c.num("newbie_minutes") * 60_000L) { "Новые участники пока не могут отправлять медиа" }
    }
    val slow = c.num("slow_mode") * 1000L - (now() - mb.lastSent)
    need(slow <= 0, 429) { "Медленный режим: подождите ${(slow + 999) / 1000} с" }
}

private val MENTION = Regex("@([A-Za-z0-9_]{5,32})")
private val EMO = Regex("""\[\[e:([a-z0-9_]+)/([a-z0-9_]+)]]""")
val DICE = mapOf("🎲" to 6, "🎯" to 6, "🏀" to 5, "⚽" to 5, "🎳" to 6, "🎰" to 64)

/** Builds a message from a send body (every variant of POST …/messages except the scheduled ones). */
fun compose(c: Chat, u: User, b: JsonObject): Msg {
    val m = Msg(S.nid(), c.id, u.id, b.s("text").orEmpty())
    m.cid = b.s("client_id")
    m.commentOf = b.i("comment_to")?.let { p ->
        need(c.kind == "channel" && c.flag("comments"), 400) { "Комментарии выключены" }
        msg(c, p).id
    }
    var media = false
    b.i("upload_id")?.let { id ->
        val up = S.uploads[id]?.takeIf { it.owner == u.id } ?: fail(400, "Файл не загружен")
        m.att = up.att.with("spoiler" to b.z("spoiler"), "once" to b.z("once")); media = true
    }
    b.s("sticker")?.let { m.att = stickerAtt(it); media = true }
    b.s("gif_url")?.let { url ->
        val g = gifIndex().firstOrNull { it.s("url") == url }
        m.att = j("kind" to "image", "gif" to true, "url" to url, "name" to "gif", "mime" to "image/gif", "width" to g?.i("width"), "height" to g?.i("height"), "size" to g?.i("size"))
        media = true
    }
    b.s("dice")?.let { e -> m.att = j("kind" to "dice", "emoji" to e, "value" to Random.nextInt(1, (DICE[e] ?: 6) + 1)) }
    b.i("contact_user_id")?.let { id ->
        val p = user(id)
        m.att = j("kind" to "contact", "user_id" to p.id, "name" to p.name, "username" to p.username, "phone" to p.phone?.takeIf { sees(p, u, "phone") },
            "avatar" to p.photos.firstOrNull()?.url?.takeIf { sees(p, u, "photo") }, "bot" to p.bot)
    }
    b.o("poll")?.let { p ->
        val opts = p.strs("options").orEmpty().filter { it.isNotBlank() }
        need(!p.s("question").isNullOrBlank() && opts.size in 2..12, 400) { "В опросе нужен вопрос и 2–12 вариантов" }
        val quiz = p.z("quiz") ?: false
        val correct = p.i("correct")
        if (quiz) need(correct != null && correct in opts.indices, 400) { "Отметьте правильный ответ" }
        m.poll = Poll(p.s("question")!!, opts, p.z("anonymous") ?: true, !quiz && p.z("multiple") == true, quiz, correct, p.s("explanation"))
        m.att = j("kind" to "poll", "question" to p.s("question"), "options" to opts, "anonymous" to m.poll!!.anonymous, "multiple" to m.poll!!.multiple, "quiz" to quiz)
    }
    b.o("location")?.let { l ->
        val live = l.i("live_seconds") ?: 0
        m.att = j("kind" to "location", "lat" to (l.d("lat") ?: fail(400, "Нет координат")), "lng" to (l.d("lng") ?: fail(400, "Нет координат")),
            "live_until" to iso(now() + live * 1000L).takeIf { live > 0 }, "updated_at" to iso(now()))
    }
    need(m.text.isNotBlank() || m.att != null, 400) { "Пустое сообщение" }
    canSend(c, u, media, m.commentOf != null)
    b.i("reply_to_id")?.let { m.replyTo = msg(c, it).id }
    b.o("reply_ext")?.let { e ->
        val oc = chat(e.i("chat_id") ?: 0).also { it.mem(u) }
        val om = msg(oc, e.i("message_id") ?: 0)
        m.ext = j("chat_id" to oc.id, "message_id" to om.id, "chat_title" to (oc.title ?: oc.peer(u)?.name), "name" to senderTitle(om), "text" to label(om), "quote" to b.s("quote"))
    }
    b.i("topic_id")?.takeIf { it != 0 }?.let { t ->
        val tp = c.topics[t] ?: fail(400, "Тема не найдена")
        need(!tp.closed || c.mem(u).admin) { "Тема закрыта" }
        m.topic = t
    }
    m.quote = b.s("quote")?.takeIf { it.isNotBlank() }
    m.group = b.s("group_id"); m.silent = b.z("silent") == true; m.effect = b.s("effect")
    val mb = c.mem(u)
    val asChat = b.i("send_as")?.takeIf { it != 0 }?.let { chat(it).takeIf { s -> s.m[u.id]?.admin == true } ?: fail(403, "Нельзя писать от имени этого чата") }
        ?: c.takeIf { it.kind == "channel" && m.commentOf == null || it.kind == "group" && "anon" in mb.rights }
    m.senderChat = asChat?.let { j("chat_id" to it.id, "title" to it.title, "avatar" to it.avatar, "username" to it.username) }
    if (c.kind == "channel" && m.commentOf == null && c.flag("signatures")) m.author = u.name
    m.mentions += MENTION.findAll(m.text).mapNotNull { r -> c.users().firstOrNull { it.username.equals(r.groupValues[1], true) }?.id }.filter { it != u.id }
    m.replyTo?.let { S.msgs[it] }?.from?.takeIf { it != u.id && c.group }?.let { m.mentions += it }
    val emo = EMO.findAll(m.text).mapNotNull { r ->
        S.packs[r.groupValues[1]]?.stickers?.firstOrNull { it.num.toString() == r.groupValues[2] }?.let { r.value to j("url" to it.url, "animated" to it.animated) }
    }.toMap()
    if (emo.isNotEmpty()) m.emoji = jv(emo) as JsonObject
    return m
}

/** Stores [m] and pushes it to everyone who sees it. */
fun deliver(c: Chat, m: Msg) {
    S.msgs[m.id] = m; c.msgs += m; c.updated = m.at; m.ttl = c.autoDelete
    c.m[m.from]?.takeIf { m.auto == null && m.service == null }?.let { it.lastRead = maxOf(it.lastRead, m.id); it.lastSent = m.at; it.unread = false; if (m.commentOf == null && m.topic == null) it.draft = "" }
    c.m.values.forEach { it.hidden = false }
    m.commentOf?.let { S.msgs[it] }?.let { it.comments++; msgUpdate(c, it) }
    for (u in c.users()) if (visible(c, m, u.id, true)) push(u.id, "message.new", "chat_id" to c.id, "message" to mj(m, u.id), "chat" to cj(c, u), "silent" to m.silent.takeIf { it })
    botNotify(c, m)
    if (m.auto == null && c.kind == "direct") autoReply(c, m)
}

fun post(c: Chat, u: User, b: JsonObject): Msg = compose(c, u, b).also { deliver(c, it) }

/** Deletes [ms] for everyone, or hides them for [only]. */
fun purge(c: Chat, ms: List<Msg>, only: User? = null) {
    if (ms.isEmpty()) return
    for (m in ms) if (only != null) m.hidden += only.id else {
        m.deleted = true; c.pins.remove(m.id)
        m.commentOf?.let { S.msgs[it] }?.let { it.comments--; msgUpdate(c, it) }
    }
    (if (only != null) listOf(only) else c.users()).forEach { push(it.id, "message.delete", "chat_id" to c.id, "ids" to ms.map { m -> m.id }, "chat" to cj(c, it)) }
}

fun Ctx.deleteMsgs(c: Chat, ids: List<Int>, forAll: Boolean): List<Int> {
    val ms = ids.mapNotNull { S.msgs[it]?.takeIf { m -> m.chat == c.id && !m.deleted && visible(c, m, me.id, true) } }
    if (forAll) ms.forEach { m -> need(m.from == me.id && c.kind != "channel" || c.kind == "direct" || "delete" in rights(c.m[me.id])) { "Нельзя удалить чужое сообщение у всех" } }
    purge(c, ms, if (forAll || c.kind == "saved") null else me)
    return ms.map { it.id }
}

fun sj(s: Sched) = j("id" to s.id, "chat_id" to s.chat, "text" to s.body.s("text").orEmpty(), "silent" to s.silent, "send_at" to iso(s.at), "when_online" to s.whenOnline)
fun fire(c: Chat, s: Sched): Msg? {
    c.sched.remove(s)
    val u = S.users[s.from] ?: return null
    return runCatching { compose(c, u, s.body.with("send_at" to null, "when_online" to null)).also { it.silent = s.silent; deliver(c, it) } }
        .onFailure { log("scheduled ${s.id} dropped: ${it.message}") }.getOrNull()
}
/** Sends the "when online" messages waiting for [u]. */
fun cameOnline(u: User) = S.chats.values.filter { it.kind == "direct" && u.id in it.m }.forEach { c -> c.sched.filter { it.whenOnline && it.from != u.id }.forEach { fire(c, it) } }

/** Business greeting and away replies of the peer [m] was sent to. */
fun autoReply(c: Chat, m: Msg) {
    val p = S.users[m.from]?.let { c.peer(it) } ?: return
    val cfg = p.business
    if (cfg.z("greeting_on") == true && !cfg.s("greeting_text").isNullOrBlank()) {
        val since = m.at - (cfg.i("greeting_days") ?: 14) * DAY
        if (c.msgs.none { it !== m && it.at > since && !it.deleted }) reply(c, p, cfg.s("greeting_text")!!, "greeting")
    }
    if (cfg.z("away_on") != true || cfg.s("away_text").isNullOrBlank() || c.msgs.lastOrNull { it !== m }?.auto == "away") return
    val away = when (cfg.s("away_mode") ?: "always") {
        "always" -> true
        "offline" -> !p.online
        else -> { // outside working hours
            val t = Instant.now().atOffset(ZoneOffset.ofTotalSeconds((cfg.i("tz_offset") ?: 180) * 60))
            val hm = "%02d:%02d".format(t.hour, t.minute)
            t.dayOfWeek.value !in (cfg.ints("work_days") ?: listOf(1, 2, 3, 4, 5)) || hm < (cfg.s("work_from") ?: "09:00") || hm >= (cfg.s("work_to") ?: "18:00")
        }
    }
    if (away) reply(c, p, cfg.s("away_text")!!, "away")
}
private fun reply(c: Chat, from: User, text: String, kind: String) = deliver(c, Msg(S.nid(), c.id, from.id, text).also { it.auto = kind })

fun myChats(u: User) = S.chats.values.filter { c -> c.m[u.id]?.hidden == false }

fun Route.messages() {
    h("GET", "/api/chats") {
        myChats(me).sortedWith(compareByDescending<Chat> { it.m[me.id]!!.pinned ?: 0 }.thenByDescending { it.updated }).map { cj(it, me) }
    }
    h("GET", "/api/chats/{id}") { cj(myChat(), me) }
    h("POST", "/api/chats") {
        val u = user(b.i("user_id") ?: nf())
        val c = if (u.id == me.id) saved(me) else openDirect(me, u)
        c.m[me.id]!!.hidden = false
        cj(c, me)
    }
    h("POST", "/api/chats/saved") { cj(saved(me), me) }
    h("PATCH", "/api/chats/{id}/settings") {
        val c = myChat(); val mb = c.mem(me)
        b.z("pinned")?.let { mb.pinned = if (it) now() else null }
        b.z("muted")?.let { mb.muted = it; mb.mutedUntil = b.i("mute_for")?.takeIf { s -> it && s > 0 }?.let { s -> now() + s * 1000L } }
        b.z("archived")?.let { mb.archived = it }
        b.z("unread")?.let { mb.unread = it }
        if ("translate_to" in b) mb.translateTo = b.s("translate_to")?.takeIf { it.isNotBlank() }
        cj(c, me).also { push(me.id, "chat.update", "chat" to it) }
    }
    h("POST", "/api/chats/{id}/read") {
        val c = myChat(); val mb = c.mem(me)
        val upTo = minOf(b.i("message_id") ?: 0, c.msgs.lastOrNull()?.id ?: 0)
        mb.unread = false
        if (upTo > mb.lastRead) { mb.lastRead = upTo; S.reads.getOrPut(c.id to me.id) { java.util.TreeMap() }[upTo] = now() }
        c.msgs.filter { it.id <= upTo && it.from != me.id }.forEach { it.views += me.id }
        c.users().forEach { push(it.id, "read", "chat_id" to c.id, "user_id" to me.id, "message_id" to mb.lastRead) }
    }
    h("PUT", "/api/chats/{id}/draft") {
        val c = myChat(); val mb = c.mem(me)
        mb.draft = b.s("text").orEmpty(); mb.draftAt = now()
        push(me.id, "chat.update", "chat" to cj(c, me))
    }
    h("POST", "/api/chats/{id}/pin") {
        val c = myChat()
        if (c.group) need("pin" in rights(c.m[me.id])) { "Нет права закреплять сообщения" }
        val mid = b.i("message_id")
        when {
            b.z("all") == true -> c.pins.clear()
            b.z("unpin") == true -> c.pins.remove(mid)
            else -> { val m = msg(c, mid ?: nf()); c.pins.remove(m.id); c.pins += m.id; if (c.group) logAction(c, me, "pin", "закрепил(а) сообщение", details = label(m)) }
        }
        chatUpdate(c)
        j("pinned_ids" to c.pins, "pinned_message" to c.pins.lastOrNull()?.let { mj(S.msgs[it]!!, me.id) })
    }
    h("GET", "/api/chats/{id}/pins") { val c = myChat(); c.pins.mapNotNull { S.msgs[it] }.filter { visible(c, it, me.id) }.map { mj(it, me.id) } }
    h("GET", "/api/chats/{id}/mentions") { val c = myChat(); val r = c.mem(me).lastRead; j("ids" to history(c, me.id).filter { it.id > r && me.id in it.mentions }.map { it.id }) }
    h("POST", "/api/chats/{id}/auto-delete") {
        val c = myChat()
        if (c.group) need(c.mem(me).admin) { "Только администраторы меняют автоудаление" }
        c.autoDelete = (b.i("seconds") ?: 0).coerceAtLeast(0)
        chatUpdate(c)
    }
    h("POST", "/api/chats/{id}/clear") {
        val c = myChat(); val mb = c.mem(me)
        val forAll = b.z("for_all") == true && (c.kind == "direct" || mb.admin)
        if (forAll) purge(c, c.msgs.filter { !it.deleted }) else mb.cleared = c.msgs.lastOrNull()?.id ?: 0
        if (b.z("delete_chat") == true) {
            if (c.group) leave(c, me) else mb.hidden = true
            if (forAll && c.kind == "direct") c.peer(me)?.let { p -> c.m[p.id]?.hidden = true; push(p.id, "chat.remove", "chat_id" to c.id) }
            push(me.id, "chat.remove", "chat_id" to c.id)
        } else push(me.id, "chat.update", "chat" to cj(c, me))
    }

    h("GET", "/api/chats/{id}/messages") {
        val c = myChat()
        val lim = (q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        var h = history(c, me.id)
        q("topic_id")?.toIntOrNull()?.let { t -> h = h.filter { (it.topic ?: 0) == t } }
        val before = q("before_id")?.toIntOrNull(); val after = q("after_id")?.toIntOrNull()
        val page = when { after != null -> h.filter { it.id > after }.take(lim); before != null -> h.filter { it.id < before }.takeLast(lim); else -> h.takeLast(lim) }
        if (c.kind == "channel") page.forEach { it.views += me.id }
        page.map { mj(it, me.id) }
    }
    h("POST", "/api/chats/{id}/messages") {
        val c = myChat()
        if (b.z("when_online") != true && b.s("send_at") == null) return@h mj(post(c, me, b), me.id)
        canSend(c, me, false)
        val wo = b.z("when_online") == true
        val at = if (wo) null else parseTime(b.s("send_at")) ?: fail(400, "Неверное время отправки")
        if (wo) need(c.kind == "direct", 400) { "Только в личном чате" }
        if (wo && c.peer(me)?.online == true) return@h j("message" to mj(post(c, me, b.with("when_online" to null)), me.id))
        if (b.s("text").isNullOrBlank()) fail(400, "Пустое сообщение")
        val s = Sched(S.nid(), c.id, me.id, b, at, b.z("silent") == true, wo)
        c.sched += s
        push(me.id, "chat.update", "chat" to cj(c, me))
        j("scheduled" to sj(s))
    }
    h("GET", "/api/chats/{id}/messages/{mid}") { val c = myChat(); val m = msg(c, id("mid")); mj(m, me.id).with("sender_name" to (senderTitle(m) ?: "")) }
    h("PATCH", "/api/chats/{id}/messages/{mid}") {
        val c = myChat(); val m = msg(c, id("mid"))
        need(m.from == me.id || c.kind == "channel" && c.mem(me).admin) { "Можно изменить только своё сообщение" }
        need(m.poll == null && m.service == null, 400) { "Это сообщение нельзя изменить" }
        val t = b.s("text").orEmpty()
        need(t.isNotBlank() || m.att != null, 400) { "Пустое сообщение" }
        m.text = t; m.edited = now()
        msgUpdate(c, m); mj(m, me.id)
    }
    h("DELETE", "/api/chats/{id}/messages/{mid}") { val c = myChat(); deleteMsgs(c, listOf(msg(c, id("mid")).id), q("for_all") == "true"); Unit }
    h("POST", "/api/chats/{id}/messages/delete") { val c = myChat(); j("deleted" to deleteMsgs(c, b.ints("message_ids").orEmpty(), b.z("for_all") == true)) }
    h("POST", "/api/chats/{id}/forward") {
        val to = myChat(); val from = chat(b.i("from_chat_id") ?: nf()).also { it.mem(me) }
        val src = b.ints("message_ids").orEmpty().map { msg(from, it) }.filter { visible(from, it, me.id, true) }
        canSend(to, me, src.any { it.att != null })
        src.map { o ->
            val a = S.users[o.from]
            val fwd = o.fwd ?: if (from.kind == "channel") j("channel" to true, "name" to from.title, "username" to from.username, "user_id" to 0)
                else if (a != null && sees(a, me, "forwards")) j("user_id" to a.id, "name" to a.name, "username" to a.username) else j("name" to (a?.name ?: ""))
            val m = Msg(S.nid(), to.id, me.id, o.text).also { it.att = o.att; it.fwd = fwd; it.group = o.group; it.emoji = o.emoji }
            o.poll?.let { p -> m.poll = Poll(p.question, p.options, p.anonymous, p.multiple, p.quiz, p.correct, p.explanation) }
            deliver(to, m); mj(m, me.id)
        }
    }
    h("POST", "/api/chats/{id}/messages/{mid}/reaction") {
        val c = myChat(); val m = msg(c, id("mid"))
        val e = b.s("emoji") ?: fail(400, "Нет реакции")
        if (m.reacts[me.id] == e) m.reacts.remove(me.id) else {
            need(c.reactions?.contains(e) ?: true, 400) { "Эта реакция в чате запрещена" }
            m.reacts.remove(me.id); m.reacts[me.id] = e
        }
        msgUpdate(c, m)
        j("reactions" to mj(m, me.id)["reactions"])
    }
    h("POST", "/api/chats/{id}/messages/{mid}/once") {
        val c = myChat(); val m = msg(c, id("mid"))
        need(m.att?.z("once") == true, 400) { "Это не одноразовое вложение" }
        if (m.from != me.id) { if (b.z("done") == true) m.done += me.id else m.opened.putIfAbsent(me.id, now()); msgUpdate(c, m) }
        j("attachment" to mj(m, me.id)["attachment"])
    }
    h("POST", "/api/chats/{id}/messages/{mid}/vote") {
        val c = myChat(); val m = msg(c, id("mid")); val p = m.poll ?: fail(400, "Это не опрос")
        need(!p.closed, 400) { "Опрос закрыт" }
        val opts = b.ints("options").orEmpty().distinct()
        need(opts.all { it in p.options.indices } && (p.multiple || opts.size <= 1), 400) { "Неверный выбор" }
        if (p.quiz) need(me.id !in p.votes && opts.isNotEmpty(), 400) { "Ответ в викторине не меняется" }
        if (opts.isEmpty()) p.votes.remove(me.id) else p.votes[me.id] = opts
        msgUpdate(c, m); pj(p, me.id)
    }
    h("POST", "/api/chats/{id}/messages/{mid}/poll/close") {
        val c = myChat(); val m = msg(c, id("mid")); val p = m.poll ?: fail(400, "Это не опрос")
        need(m.from == me.id) { "Закрыть опрос может только автор" }
        p.closed = true; m.att = m.att?.with("closed" to true)
        msgUpdate(c, m); pj(p, me.id)
    }
    h("POST", "/api/chats/{id}/messages/{mid}/location") {
        val c = myChat(); val m = msg(c, id("mid")); val a = m.att?.takeIf { it.s("kind") == "location" } ?: fail(400, "Это не геопозиция")
        need(m.from == me.id) { "Это не ваша геопозиция" }
        val live = parseTime(a.s("live_until"))?.let { it > now() } == true && a.z("stopped") != true
        need(live, 400) { "Трансляция уже закончилась" }
        m.att = if (b.z("stop") == true) a.with("stopped" to true, "live_until" to iso(now()), "updated_at" to iso(now()))
            else a.with("lat" to (b.d("lat") ?: a.d("lat")), "lng" to (b.d("lng") ?: a.d("lng")), "updated_at" to iso(now()))
        msgUpdate(c, m); mj(m, me.id)
    }
    h("GET", "/api/chats/{id}/messages/{pid}/comments") {
        val c = myChat(); val post = msg(c, id("pid"))
        j("post" to mj(post, me.id), "comments" to c.msgs.filter { it.commentOf == post.id && visible(c, it, me.id, true) }.map { mj(it, me.id) })
    }
    h("GET", "/api/chats/{id}/scheduled") { val c = myChat(); c.sched.filter { it.from == me.id }.map(::sj) }
    h("DELETE", "/api/chats/{id}/scheduled/{sid}") { val c = myChat(); c.sched.removeIf { it.id == id("sid") && it.from == me.id }; push(me.id, "chat.update", "chat" to cj(c, me)) }
    h("POST", "/api/chats/{id}/scheduled/{sid}/send") {
        val c = myChat(); val s = c.sched.firstOrNull { it.id == id("sid") && it.from == me.id } ?: nf()
        mj(fire(c, s) ?: fail(400, "Сообщение больше нельзя отправить"), me.id)
    }
    h("GET", "/api/chats/{id}/messages/{mid}/read-time") {
        val c = myChat(); val m = msg(c, id("mid")); val p = c.peer(me)
        j("read_at" to p?.let { readAt(c, it.id, m.id) }?.takeIf { m.from == me.id && sees(p, me, "last_seen") }.let(::iso))
    }
    h("GET", "/api/chats/{id}/messages/{mid}/readers") {
        val c = myChat(); val m = msg(c, id("mid"))
        val ok = c.kind == "group" && c.m.size <= 100 && now() - m.at < 7 * DAY
        j("available" to ok,
            "readers" to if (!ok) emptyList() else c.users().filter { it.id != m.from && (c.m[it.id]?.lastRead ?: 0) >= m.id }.map { j("user" to uj(it, me), "read_at" to iso(readAt(c, it.id, m.id)), "reaction" to m.reacts[it.id]) },
            "reacted" to m.reacts.mapNotNull { (u, e) -> S.users[u]?.let { j("user" to uj(it, me), "reaction" to e) } })
    }

    h("GET", "/api/chats/{id}/search") {
        val c = myChat(); val t = q("q").orEmpty()
        val day = q("date")?.takeIf { it.isNotBlank() }?.take(10)
        history(c, me.id).filter { m ->
            (t.isBlank() || m.text.contains(t, true) || m.att?.s("name")?.contains(t, true) == true) &&
                (q("from_id")?.toIntOrNull()?.let { it == m.from } ?: true) && (q("kind")?.let { kindMatch(m, it) } ?: true) &&
                (day == null || iso(m.at)!!.startsWith(day))
        }.takeLast(100).reversed().map { mj(it, me.id) }
    }
    h("GET", "/api/chats/search/messages") {
        val t = q("q").orEmpty().takeIf { it.isNotBlank() } ?: return@h emptyList<Any>()
        myChats(me).flatMap { c -> history(c, me.id).filter { it.text.contains(t, true) }.map { c to it } }
            .sortedByDescending { it.second.id }.take(100).map { (c, m) -> j("message" to mj(m, me.id), "chat" to cj(c, me)) }
    }
    h("GET", "/api/chats/{id}/media") { val c = myChat(); val k = q("kind") ?: "media"; history(c, me.id).filter { kindMatch(m = it, k = k) }.reversed().map { mj(it, me.id) } }
}

/** When [uid] read up to [mid] in [c], from its read receipts. */
fun readAt(c: Chat, uid: Int, mid: Int) = S.reads[c.id to uid]?.ceilingEntry(mid)?.value

private val URL = Regex("https?://\\S+")
/** Media tabs: photo|image|media, video, file, link, music|audio, voice, gif, or an attachment kind. */
fun kindMatch(m: Msg, k: String): Boolean {
    val a = m.att; val kind = a?.s("kind")
    val audio = kind == "file" && (a.s("mime")?.startsWith("audio/") == true)
    return when (k) {
        "photo", "image", "media", "photos" -> kind == "image" && a.z("gif") != true || kind == "video"
        "link", "links" -> URL.containsMatchIn(m.text)
        "music", "audio" -> audio
        "voice" -> kind == "voice" || kind == "round"
        "file", "files" -> kind == "file" && !audio
        "gif" -> a?.z("gif") == true
        else -> kind == k
    }
}
