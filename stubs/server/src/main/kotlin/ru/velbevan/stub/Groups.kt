// Stand-in for the app's server, written for development and tests: groups, channels, members, invites, topics, statistics.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

private val SETTINGS = setOf("slow_mode", "hide_history", "perm_media", "perm_invite", "comments", "forum", "join_approval", "newbie_minutes", "signatures")
private val DEFAULT_RIGHTS = listOf("info", "delete", "ban", "invite", "pin")

fun untilIso(t: Long?) = if (t == Long.MAX_VALUE) "9999-12-31T23:59:59Z" else iso(t)
fun Link.state() = when { revoked -> "revoked"; expires != null && expires < now() -> "expired"; limit in 1..joined.size -> "full"; else -> "active" }
fun lj(l: Link) = j("id" to l.id, "token" to l.token, "title" to l.title, "expires_at" to iso(l.expires), "usage_limit" to l.limit,
    "uses" to l.joined.size, "approval" to l.approval, "revoked" to l.revoked, "state" to l.state().takeIf { it != "active" })
fun ij(c: Chat, v: User) = j("chat_id" to c.id, "title" to c.title, "about" to c.about, "avatar" to c.avatar, "members_count" to c.m.size,
    "is_member" to (v.id in c.m), "kind" to c.kind, "username" to c.username)
fun gmj(mb: Member, v: User) = j("user" to uj(S.users[mb.uid]!!, v), "role" to (mb.role ?: "member"), "title" to mb.title, "rights" to rights(mb),
    "restricted_until" to untilIso(mb.until?.takeIf { it > now() }), "restrict_media" to mb.noMedia)
fun members(c: Chat, v: User) = c.m.values.sortedBy { when (it.role) { "owner" -> 0; "admin" -> 1; else -> 2 } }.filter { S.users[it.uid] != null }.map { gmj(it, v) }

fun Chat.can(u: User, right: String) = need(right in rights(mem(u))) { "Недостаточно прав" }
fun Ctx.group(n: String = "id") = myChat(n).also { need(it.group, 400) { "Это не группа и не канал" } }
fun svc(c: Chat, actor: User, kind: String, text: String) = deliver(c, Msg(S.nid(), c.id, actor.id, text).also { it.service = kind })

fun join(c: Chat, u: User, link: Link? = null, by: User? = null): Member {
    c.m[u.id]?.let { return it }
    need(u.id !in c.bans || by != null) { "Вы заблокированы в этом чате" }
    c.bans.remove(u.id); c.reqs.remove(u.id)
    val mb = Member(u.id, "member").also { it.joinMsg = c.msgs.lastOrNull()?.id ?: 0; it.link = link?.id }
    c.m[u.id] = mb; link?.joined?.put(u.id, now()); c.joins += now() to 1
    if (c.kind == "group") svc(c, u, if (by == null) "member_joined" else "member_added", if (by == null) "${u.name} вступил(а) в группу" else "${by.name} добавил(а) ${u.name}")
    else push(u.id, "chat.update", "chat" to cj(c, u))
    return mb
}

fun leave(c: Chat, u: User, by: User? = null, ban: Boolean = false) {
    val mb = c.m.remove(u.id) ?: return
    c.joins += now() to -1
    if (ban) c.bans[u.id] = now()
    c.gcall?.let { if (u.id in it.parts) leaveCall(it, u) }
    push(u.id, "chat.remove", "chat_id" to c.id)
    if (c.m.isEmpty()) { S.chats.remove(c.id); return }
    if (mb.role == "owner") (c.m.values.firstOrNull { it.role == "admin" } ?: c.m.values.first()).apply { role = "owner" }
    if (c.kind == "group") svc(c, by ?: u, if (by == null) "member_left" else "member_removed", if (by == null) "${u.name} покинул(а) группу" else "${by.name} удалил(а) ${u.name}")
    else chatUpdate(c)
}

/** Joins through a token or a public name; an approval step answers {requested:true}. */
fun Ctx.joinVia(c: Chat, link: Link?): Any {
    c.m[me.id]?.let { return cj(c, me) }
    need(me.id !in c.bans) { "Вы заблокированы в этом чате" }
    link?.let { need(it.state() == "active", 400) { "Ссылка больше не действует" } }
    if (link?.approval ?: c.flag("join_approval")) {
        c.reqs[me.id] = now(); if (link != null) pendingLink[c.id to me.id] = link.id
        c.users().filter { c.m[it.id]!!.admin }.forEach { push(it.id, "chat.update", "chat" to cj(c, it)) }
        return j("requested" to true)
    }
    join(c, me, link)
    return cj(c, me)
}
private val pendingLink get() = S.pendingLinks

fun byToken(t: String): Pair<Chat, Link?> {
    for (c in S.chats.values) { if (c.group && c.invite == t) return c to null; c.links.values.firstOrNull { it.token == t }?.let { return c to it } }
    nf("Ссылка недействительна")
}
fun byName(n: String) = S.chats.values.firstOrNull { it.group && it.username.equals(n.removePrefix("@"), true) } ?: nf("Канал не найден")

fun Ctx.newGroup(kind: String): Chat {
    val c = Chat(S.nid(), kind, b.s("title")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Введите название"))
    c.about = b.s("about")?.takeIf { it.isNotBlank() }
    b.s("username")?.removePrefix("@")?.takeIf { it.isNotBlank() }?.let { setName(c, it) }
    S.chats[c.id] = c
    c.m[me.id] = Member(me.id, "owner")
    c.joins += now() to 1
    logAction(c, me, "create", "создал(а) ${if (kind == "channel") "канал" else "группу"}", details = c.title!!)
    return c
}
fun setName(c: Chat, n: String) {
    need(USERNAME.matches(n), 400) { "Ссылка: 5–32 латинские буквы, цифры или _" }
    need(usernameFree(n, c.id), 400) { "Эта ссылка занята" }
    c.username = n
}

fun Route.groups() {
    h("POST", "/api/chats/groups") {
        val c = newGroup("group")
        val notAdded = mutableListOf<JsonObject>()
        b.ints("member_ids").orEmpty().distinct().filter { it != me.id }.forEach { id ->
            val u = user(id)
            if (sees(u, me, "groups") && me.id !in u.blocked) c.m[u.id] = Member(u.id, "member").also { c.joins += now() to 1 } else notAdded += uj(u, me)
        }
        svc(c, me, "group_created", "${me.name} создал(а) группу «${c.title}»")
        cj(c, me).with("not_added" to notAdded.takeIf { it.isNotEmpty() })
    }
    h("POST", "/api/chats/channels") { val c = newGroup("channel"); chatUpdate(c); cj(c, me) }
    h("PATCH", "/api/chats/{id}/group") {
        val c = group()
        c.can(me, "info")
        b.s("title")?.let { t -> need(t.isNotBlank(), 400) { "Введите название" }; if (t != c.title) logAction(c, me, "title", "изменил(а) название", details = t); c.title = t.trim() }
        if ("about" in b) c.about = b.s("about")?.takeIf { it.isNotBlank() }
        b.s("username")?.removePrefix("@")?.let { if (it.isEmpty()) c.username = null else if (!it.equals(c.username, true)) setName(c, it) }
        for ((k, v) in b) if (k in SETTINGS) {
            val s = (v as? JsonPrimitive)?.contentOrNull ?: continue
            c.set[k] = s.toBooleanStrictOrNull()?.let(::JsonPrimitive) ?: s.toIntOrNull()?.let(::JsonPrimitive) ?: continue
            logAction(c, me, "settings", "изменил(а) настройки", details = "$k = $s")
        }
        if (b.z("reactions_all") == true) c.reactions = null
        b.strs("reactions")?.let { c.reactions = it }
        chatUpdate(c); cj(c, me)
    }
    h("DELETE", "/api/chats/{id}/group") {
        val c = group(); need(c.mem(me).role == "owner") { "Удалить может только владелец" }
        c.users().forEach { push(it.id, "chat.remove", "chat_id" to c.id) }
        S.chats.remove(c.id)
    }
    h("POST", "/api/chats/{id}/group/avatar") {
        val c = group(); c.can(me, "info")
        val f = file()
        c.avatar = store(f.bytes, mimeOf(f.name, f.mime), f.name)
        logAction(c, me, "photo", "изменил(а) фото")
        chatUpdate(c); cj(c, me)
    }
    h("POST", "/api/chats/{id}/transfer") {
        val c = group(); val mb = c.mem(me)
        need(mb.role == "owner") { "Передать может только владелец" }
        need(me.password != null, 400) { "Сначала задайте облачный пароль" }
        need(b.s("password") == me.password, 400) { "Неверный пароль" }
        val to = c.m[b.i("user_id") ?: 0]?.takeIf { S.users[it.uid]?.bot == false } ?: fail(400, "Это не участник чата")
        to.role = "owner"; mb.role = "admin"; mb.rights = ALL_RIGHTS - "anon"
        logAction(c, me, "transfer", "передал(а) права владельца", S.users[to.uid])
        chatUpdate(c); cj(c, me)
    }

    h("GET", "/api/chats/{id}/members") { val c = group(); members(c, me).filter { c.kind != "channel" || c.mem(me).admin || it.s("role") != "member" } }
    h("POST", "/api/chats/{id}/members") {
        val c = group(); val mb = c.mem(me)
        need(mb.admin && "invite" in rights(mb) || c.kind == "group" && c.flag("perm_invite")) { "Нет права добавлять участников" }
        b.ints("user_ids").orEmpty().distinct().map(::user).filter { it.id !in c.m && sees(it, me, "groups") && me.id !in it.blocked }.forEach { join(c, it, by = me) }
        members(c, me)
    }
    h("DELETE", "/api/chats/{id}/members/{uid}") {
        val c = group(); val u = user(id("uid")); val t = c.m[u.id] ?: nf("Не участник")
        if (u.id != me.id) {
            c.can(me, "ban")
            need(t.role != "owner" && (t.role != "admin" || c.mem(me).role == "owner")) { "Нельзя удалить этого участника" }
            logAction(c, me, if (q("ban") == "true") "ban" else "kick", if (q("ban") == "true") "заблокировал(а)" else "удалил(а)", u)
        }
        leave(c, u, me.takeIf { u.id != me.id }, q("ban") == "true")
    }
    h("PATCH", "/api/chats/{id}/members/{uid}") {
        val c = group(); c.can(me, "admins")
        val t = c.m[id("uid")] ?: nf("Не участник"); val u = user(t.uid)
        need(t.role != "owner") { "Роль владельца не меняется" }
        when (b.s("role")) {
            "admin" -> { if (t.role != "admin") logAction(c, me, "promote", "назначил(а) администратором", u); t.role = "admin"; t.rights = (b.strs("rights") ?: t.rights.ifEmpty { DEFAULT_RIGHTS }).filter { it in ALL_RIGHTS } }
            "member", null -> { if (t.role == "admin") logAction(c, me, "demote", "снял(а) администратора", u); t.role = "member"; t.rights = emptyList() }
            else -> fail(400, "Неизвестная роль")
        }
        b.s("title")?.let { t.title = it.take(16) }
        chatUpdate(c); members(c, me)
    }
    h("POST", "/api/chats/{id}/members/{uid}/restrict") {
        val c = group(); c.can(me, "ban")
        val t = c.m[id("uid")]?.takeIf { !it.admin } ?: fail(400, "Нельзя ограничить этого участника"); val u = user(t.uid)
        val h = b.i("read_only_hours")
        val lift = b.isEmpty() || h == 0 || b.z("no_media") == false
        t.until = if (b.z("forever") == true) Long.MAX_VALUE else h?.takeIf { it > 0 }?.let { now() + it * HOUR } ?: if (b.isEmpty() || h == 0) null else t.until
        b.z("no_media")?.let { t.noMedia = it }
        if (b.isEmpty()) t.noMedia = false
        logAction(c, me, "restrict", if (lift) "снял(а) ограничения" else "ограничил(а)", u)
        push(u.id, "chat.update", "chat" to cj(c, u))
    }
    h("GET", "/api/chats/{id}/bans") { val c = group(); c.can(me, "ban"); c.bans.mapNotNull { (u, t) -> S.users[u]?.let { j("user" to uj(it, me), "created_at" to iso(t)) } } }
    h("DELETE", "/api/chats/{id}/bans/{uid}") { val c = group(); c.can(me, "ban"); c.bans.remove(id("uid"))?.let { logAction(c, me, "unban", "разблокировал(а)", S.users[id("uid")]) } }
    h("GET", "/api/chats/{id}/log") { val c = group(); need(c.mem(me).admin) { "Журнал видят администраторы" }; c.log.reversed() }

    fun Ctx.inviter(c: Chat) = need("invite" in rights(c.mem(me)) || c.kind == "group" && c.flag("perm_invite")) { "Нет права приглашать" }
    h("GET", "/api/chats/{id}/invite") { val c = group(); inviter(c); j("token" to c.invite) }
    h("POST", "/api/chats/{id}/invite/reset") { val c = group(); c.can(me, "invite"); c.invite = rnd(16); logAction(c, me, "invite", "сбросил(а) ссылку-приглашение"); j("token" to c.invite) }
    h("GET", "/api/chats/{id}/invite-links") { val c = group(); c.can(me, "invite"); c.links.values.map(::lj) }
    h("POST", "/api/chats/{id}/invite-links") {
        val c = group(); c.can(me, "invite")
        val l = Link(S.nid(), rnd(16), b.s("title").orEmpty(), b.i("expire_hours")?.takeIf { it > 0 }?.let { now() + it * HOUR }, (b.i("usage_limit") ?: 0).coerceAtLeast(0), b.z("approval") == true)
        c.links[l.id] = l; lj(l)
    }
    h("PATCH", "/api/chats/{id}/invite-links/{lid}") { val c = group(); c.can(me, "invite"); (c.links[id("lid")] ?: nf()).revoked = b.z("revoked") ?: true }
    h("DELETE", "/api/chats/{id}/invite-links/{lid}") { val c = group(); c.can(me, "invite"); c.links.remove(id("lid")) ?: nf() }
    h("GET", "/api/chats/{id}/invite-links/{lid}/joined") {
        val c = group(); c.can(me, "invite")
        (c.links[id("lid")] ?: nf()).joined.mapNotNull { (u, t) -> S.users[u]?.let { j("user" to uj(it, me), "joined_at" to iso(t), "member" to (u in c.m)) } }
    }
    h("GET", "/api/chats/{id}/join-requests") { val c = group(); c.can(me, "invite"); c.reqs.mapNotNull { (u, t) -> S.users[u]?.let { j("user" to uj(it, me), "created_at" to iso(t)) } } }
    for (d in listOf("approve", "decline")) h("POST", "/api/chats/{id}/join-requests/{uid}/$d") {
        val c = group(); c.can(me, "invite")
        val u = user(id("uid")); c.reqs.remove(u.id) ?: nf("Заявки нет")
        val link = pendingLink.remove(c.id to u.id)?.let { c.links[it] }
        if (d == "approve") join(c, u, link) else push(u.id, "join.declined", "chat_id" to c.id, "title" to c.title)
        chatUpdate(c)
    }
    h("GET", "/api/invite/{t}") { val (c, _) = byToken(p("t")); need(me.id !in c.bans) { "Вы заблокированы в этом чате" }; ij(c, me) }
    h("POST", "/api/invite/{t}/join") { val (c, l) = byToken(p("t")); joinVia(c, l) }
    h("GET", "/api/channels/search") {
        val t = q("q").orEmpty().trim().removePrefix("@")
        S.chats.values.filter { it.group && it.username != null && (t.isEmpty() || it.title.orEmpty().contains(t, true) || it.username!!.contains(t, true)) }
            .sortedByDescending { it.m.size }.take(50).map { ij(it, me) }
    }
    h("GET", "/api/channels/{name}") { ij(byName(p("name")), me) }
    h("POST", "/api/channels/{name}/join") { joinVia(byName(p("name")), null) }
    h("GET", "/api/chats/{id}/similar") {
        val c = myChat()
        S.chats.values.filter { it !== c && it.kind == "channel" && it.username != null }
            .sortedWith(compareByDescending<Chat> { o -> o.m.keys.count { it in c.m } }.thenByDescending { it.m.size }).take(10).map { ij(it, me) }
    }
    h("POST", "/api/chats/{id}/anonymous") {
        val c = group(); val mb = c.mem(me)
        need(mb.admin && c.kind == "group") { "Анонимно пишут только администраторы группы" }
        mb.rights = if (b.z("on") == true) (rights(mb) + "anon").distinct() else rights(mb) - "anon"
        cj(c, me)
    }
    h("GET", "/api/chats/{id}/send-as") {
        val c = myChat()
        // chat_id 0 stands for "myself"; then the channels and groups I run.
        listOf(j("chat_id" to 0, "title" to me.name, "username" to me.username, "avatar" to me.photos.firstOrNull()?.url)) +
            S.chats.values.filter { it.group && it.m[me.id]?.admin == true && (it.kind == "channel" || it === c) }
                .map { j("chat_id" to it.id, "title" to it.title, "username" to it.username, "avatar" to it.avatar) }
    }

    h("GET", "/api/chats/{id}/topics") {
        val c = group()
        // The general topic (id 0) comes first and holds the messages sent outside every topic.
        (listOf(Topic(0, "Общее", "")) + c.topics.values).map { t ->
            val h = history(c, me.id).filter { (it.topic ?: 0) == t.id }
            j("id" to t.id, "chat_id" to c.id, "title" to t.title, "emoji" to t.emoji, "closed" to t.closed,
                "last_message" to h.lastOrNull()?.let { mj(it, me.id) }, "unread" to h.count { it.id > c.mem(me).lastRead && it.from != me.id })
        }
    }
    fun topicJ(c: Chat, t: Topic) = j("id" to t.id, "chat_id" to c.id, "title" to t.title, "emoji" to t.emoji, "closed" to t.closed)
    h("POST", "/api/chats/{id}/topics") {
        val c = group(); need(c.flag("forum"), 400) { "Темы выключены" }
        val t = Topic(S.nid(), b.s("title")?.takeIf { it.isNotBlank() } ?: fail(400, "Введите название"), b.s("emoji").orEmpty())
        c.topics[t.id] = t; chatUpdate(c); topicJ(c, t)
    }
    h("PATCH", "/api/chats/{id}/topics/{tid}") {
        val c = group(); need(c.mem(me).admin) { "Темы меняют администраторы" }
        val t = c.topics[id("tid")] ?: nf("Тема не найдена")
        b.s("title")?.takeIf { it.isNotBlank() }?.let { t.title = it }; b.s("emoji")?.let { t.emoji = it }; b.z("closed")?.let { t.closed = it }
        chatUpdate(c); topicJ(c, t)
    }
    h("DELETE", "/api/chats/{id}/topics/{tid}") {
        val c = group(); need(c.mem(me).admin) { "Темы удаляют администраторы" }
        val t = c.topics.remove(id("tid")) ?: nf("Тема не найдена")
        purge(c, c.msgs.filter { it.topic == t.id && !it.deleted }); chatUpdate(c)
    }

    h("GET", "/api/chats/{id}/stats") {
        val c = group(); need(c.mem(me).admin) { "Статистику видят администраторы" }
        val days = (q("days")?.toIntOrNull() ?: 30).coerceIn(1, 365)
        fun day(t: Long) = Instant.ofEpochMilli(t).atOffset(ZoneOffset.UTC).toLocalDate()
        val start = LocalDate.now(ZoneOffset.UTC).minusDays(days - 1L)
        val posts = c.msgs.filter { !it.deleted && it.service == null && it.commentOf == null && day(it.at) >= start }
        var subs = c.m.size - c.joins.filter { day(it.first) >= start }.sumOf { it.second }
        val range = (0 until days).map { start.plusDays(it.toLong()) }
        j("subscribers" to c.m.size, "notifications_on" to c.m.values.count { !it.muted } * 100 / c.m.size, "since" to start.toString(),
            "avg_views" to if (posts.isEmpty()) 0 else posts.sumOf { it.views.size } / posts.size,
            "growth" to range.map { d ->
                val ev = c.joins.filter { day(it.first) == d }; val jn = ev.count { it.second > 0 }; val lf = ev.count { it.second < 0 }
                subs += jn - lf; j("day" to d.toString(), "subscribers" to subs, "joined" to jn, "left" to lf)
            },
            "views" to range.map { d -> j("day" to d.toString(), "views" to posts.filter { day(it.at) == d }.sumOf { it.views.size }) },
            "posts" to posts.takeLast(20).reversed().map { j("id" to it.id, "text" to label(it), "views" to it.views.size, "reactions" to it.reacts.size, "comments" to it.comments) })
    }
}
