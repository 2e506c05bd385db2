// Stand-in for the app's server, written for development and tests: stories, their viewers, archive and close friends.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*

class Story(val id: Int, val uid: Int, val att: JsonObject, val caption: String, val close: Boolean) {
    val at = now()
    var pinned = false
    val views = LinkedHashMap<Int, Pair<Long, String?>>()
    val expired get() = now() > at + DAY
}

/** Close-friend stories reach the author's close friends; the others reach contacts and people with a direct chat. */
fun canView(s: Story, v: User): Boolean {
    if (v.id == s.uid) return true
    val o = S.users[s.uid]?.takeIf { !it.deleted && v.id !in it.blocked } ?: return false
    return if (s.close) v.id in o.close else v.id in o.contacts || direct(o, v)?.msgs?.isNotEmpty() == true
}

fun stj(s: Story, v: User): JsonObject {
    val own = v.id == s.uid
    return j("id" to s.id, "user_id" to s.uid, "attachment" to s.att, "caption" to s.caption, "created_at" to iso(s.at), "expires_at" to iso(s.at + DAY),
        "close" to s.close, "viewed" to (s.views.containsKey(v.id) || own), "my_reaction" to s.views[v.id]?.second, "pinned" to s.pinned, "expired" to s.expired,
        "audience" to (if (s.close) "close" else "contacts").takeIf { own }, "views" to if (own) s.views.size else 0,
        "reactions" to if (own) s.views.values.count { it.second != null } else 0)
}

fun Ctx.story() = S.stories[id("sid")]?.takeIf { canView(it, me) } ?: nf("История не найдена")
fun Ctx.myStory() = story().also { need(it.uid == me.id) { "Это не ваша история" } }

fun Route.stories() {
    h("GET", "/api/stories") {
        S.stories.values.filter { !it.expired && canView(it, me) }.groupBy { it.uid }.mapNotNull { (uid, ss) -> S.users[uid]?.let { it to ss } }
            .sortedWith(compareBy<Pair<User, List<Story>>> { it.first.id != me.id }.thenBy { (_, ss) -> ss.all { me.id in it.views } }.thenByDescending { it.second.last().at })
            .map { (u, ss) -> j("user" to uj(u, me), "stories" to ss.map { stj(it, me) }, "unseen" to (u.id != me.id && ss.any { me.id !in it.views }), "close" to ss.any { it.close }) }
    }
    h("POST", "/api/stories") {
        val f = file()
        val att = attachment(f.bytes, f.name, f.mime)
        need(att.s("kind") == "image" || att.s("kind") == "video", 400) { "Нужно фото или видео" }
        val s = Story(S.nid(), me.id, att, f("caption").orEmpty(), f("audience") == "close")
        S.stories[s.id] = s
        S.users.values.filter { it.id != me.id && canView(s, it) }.forEach { push(it.id, "story.new", "user_id" to me.id, "story_id" to s.id) }
        stj(s, me)
    }
    h("POST", "/api/stories/{sid}/view") {
        val s = story()
        if (s.uid != me.id) s.views[me.id] = (s.views[me.id]?.first ?: now()) to (b.s("reaction")?.takeIf { it.isNotEmpty() } ?: s.views[me.id]?.second)
    }
    h("POST", "/api/stories/{sid}/reply") {
        val s = story(); val o = user(s.uid)
        need(o.id != me.id, 400) { "Нельзя ответить на свою историю" }
        val c = openDirect(me, o)
        val m = compose(c, me, j("text" to (b.s("text") ?: "")))
        m.story = j("id" to s.id, "user_id" to s.uid, "kind" to s.att.s("kind"), "thumb" to (s.att.s("thumb") ?: s.att.s("url").takeIf { s.att.s("kind") == "image" }))
        deliver(c, m)
        j("chat" to cj(c, me))
    }
    h("GET", "/api/stories/{sid}/viewers") {
        myStory().views.entries.reversed().mapNotNull { (u, v) -> S.users[u]?.let { j("user" to uj(it, me), "viewed_at" to iso(v.first), "reaction" to v.second) } }
    }
    h("DELETE", "/api/stories/{sid}") { S.stories.remove(myStory().id) }
    h("GET", "/api/stories/archive") {
        S.stories.values.filter { it.uid == me.id }.reversed().map { stj(it, me).with("media" to it.att, "active" to !it.expired) }
    }
    h("GET", "/api/stories/user/{uid}") {
        val u = user(id("uid"))
        j("user" to uj(u, me), "stories" to S.stories.values.filter { it.uid == u.id && (!it.expired || it.pinned) && canView(it, me) }.map { stj(it, me) })
    }
    h("POST", "/api/stories/{sid}/pin") { val s = myStory(); s.pinned = b.z("pinned") ?: true; stj(s, me) }
    h("GET", "/api/stories/close-friends") {
        val ids = LinkedHashSet<Int>(me.close) + me.contacts + S.chats.values.filter { it.kind == "direct" && me.id in it.m && it.msgs.isNotEmpty() }.mapNotNull { it.peer(me)?.id }
        ids.mapNotNull { S.users[it]?.takeIf { u -> !u.deleted && !u.bot } }.map { j("user" to uj(it, me), "close" to (it.id in me.close)) }
    }
    h("PUT", "/api/stories/close-friends") { me.close.clear(); me.close += b.ints("user_ids").orEmpty().filter { it != me.id && S.users[it] != null } }
}

/** Expired stories leave the author's archive when the archive is off (pinned ones stay). */
fun storyTick() {
    S.stories.values.removeIf { it.expired && !it.pinned && S.users[it.uid]?.str("story_archive") == "false" }
}
