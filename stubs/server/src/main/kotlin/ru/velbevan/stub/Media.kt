// Stand-in for the app's server, written for development and tests: uploads, stored media, stickers, GIFs, wallpapers, export/import.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import javax.imageio.ImageIO

class Upload(val id: Int, val owner: Int, val att: JsonObject)
class Chunk(val owner: Int, val name: String, val size: Long, val mime: String?) { var buf = ByteArrayOutputStream() }
class Sticker(val num: Int, val id: String, val url: String, val emoji: String, val animated: Boolean)
class Pack(val id: String, var title: String, val owner: Int) { val stickers = mutableListOf<Sticker>(); var n = 0 }

private val MIMES = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
    "mp4" to "video/mp4", "webm" to "video/webm", "mov" to "video/quicktime", "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "oga" to "audio/ogg",
    "opus" to "audio/ogg", "m4a" to "audio/mp4", "wav" to "audio/wav", "aac" to "audio/aac", "pdf" to "application/pdf", "txt" to "text/plain", "json" to "application/json")
fun mimeOf(name: String, given: String?) = given?.takeIf { it.isNotBlank() && it != "application/octet-stream" }?.substringBefore(';')
    ?: MIMES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

/** Keeps [bytes] and returns the server-relative path that serves them (no auth needed). */
fun store(bytes: ByteArray, mime: String, name: String, prefix: String = "/media"): String {
    val path = "$prefix/${S.nid()}/" + name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifEmpty { "file" }
    S.blobs[path] = Blob(bytes, mime)
    return path
}

fun imageSize(bytes: ByteArray): Pair<Int, Int>? = runCatching {
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { s ->
        val r = ImageIO.getImageReaders(s).next(); r.input = s
        (r.getWidth(0) to r.getHeight(0)).also { r.dispose() }
    }
}.getOrNull()

/** Attachment for an uploaded file, from the upload's form fields (trim/quality are ignored: no transcoding here). */
fun Ctx.attachment(bytes: ByteArray, name: String, given: String?): JsonObject {
    need(bytes.size <= MAX_MB * 1048576L, 413) { "Файл больше $MAX_MB МБ" }
    val mime = mimeOf(name, given)
    val kind = when {
        f("voice") == "true" -> "voice"
        f("round") == "true" -> "round"
        f("as_file") == "true" -> "file"
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        else -> "file"
    }
    val size = if (mime.startsWith("image/")) imageSize(bytes) else null
    return j("kind" to kind, "url" to store(bytes, mime, name), "name" to name, "size" to bytes.size, "mime" to mime,
        "width" to (f("width")?.toIntOrNull() ?: size?.first), "height" to (f("height")?.toIntOrNull() ?: size?.second),
        "duration" to f("duration")?.toDoubleOrNull(), "thumb" to form?.files?.get("thumb")?.let { store(it.bytes, "image/jpeg", "thumb.jpg") },
        "waveform" to f("waveform")?.let { w -> runCatching { Json.parseToJsonElement(w).jsonArray.map { it.jsonPrimitive.int } }.getOrNull() },
        "gif" to (mime == "image/gif").takeIf { it })
}

fun Ctx.uploaded(att: JsonObject) = Upload(S.nid(), me.id, att).let { S.uploads[it.id] = it; j("id" to it.id, "upload_id" to it.id, "attachment" to att) }

fun stickerAtt(id: String): JsonObject {
    val (p, s) = S.packs.values.firstNotNullOfOrNull { p -> p.stickers.firstOrNull { it.id == id }?.let { p to it } } ?: fail(400, "Стикер не найден")
    return j("kind" to "sticker", "url" to s.url, "sticker_id" to s.id, "emoji" to s.emoji, "name" to s.emoji.ifEmpty { p.title }, "mime" to S.blobs[s.url]?.mime)
}
fun packJ(p: Pack, v: User) = j("id" to p.id, "title" to p.title, "installed" to (p.id in v.packs), "mine" to (p.owner == v.id), "custom" to false,
    "animated" to (p.stickers.isNotEmpty() && p.stickers.all { it.animated }),
    "stickers" to p.stickers.map { j("id" to it.id, "title" to it.emoji, "url" to it.url, "emoji" to it.emoji, "animated" to it.animated) })
/** Installed packs in my order, then every other pack the server holds. */
fun packList(v: User): List<JsonObject> {
    val mine = v.packs.mapNotNull { S.packs[it] }
    return (mine + S.packs.values.filter { it !in mine && (it.stickers.isNotEmpty() || it.owner == v.id) }).map { packJ(it, v) }
}
fun Ctx.myPack(n: String = "pid") = S.packs[p(n)]?.takeIf { it.owner == me.id } ?: nf("Набор не найден")
fun newPack(u: User, title: String) = Pack("p${S.nid()}", title.ifBlank { "Мои стикеры" }, u.id).also { S.packs[it.id] = it; u.packs += it.id }
fun addSticker(p: Pack, f: Part, emoji: String): Pack {
    val mime = mimeOf(f.name, f.mime)
    need(mime.startsWith("image/") || mime.startsWith("video/") || mime == "application/x-tgsticker", 400) { "Нужна картинка или видео" }
    val n = ++p.n
    p.stickers += Sticker(n, "${p.id}_$n", store(f.bytes, mime, "$n." + f.name.substringAfterLast('.', "webp"), "/stickers"), emoji, !mime.startsWith("image/") || mime == "image/gif")
    return p
}

/** Every GIF the server holds: sent in messages or saved by someone. */
fun gifIndex(): List<JsonObject> {
    val sent = S.msgs.values.filter { !it.deleted && it.att?.let { a -> a.z("gif") == true || a.s("mime") == "image/gif" } == true }.sortedByDescending { it.id }
        .map { m -> m.att!!.let { j("url" to it.s("url"), "width" to it.i("width"), "height" to it.i("height"), "size" to it.i("size"), "caption" to m.text.ifBlank { it.s("name") ?: "" }) } }
    return (sent + S.users.values.flatMap { it.gifs }).filter { !it.s("url").isNullOrEmpty() }.distinctBy { it.s("url") }
}

fun Route.media() {
    h("POST", "/api/chats/{id}/upload") { myChat(); val f = file(); uploaded(attachment(f.bytes, f.name, f.mime)) }
    h("POST", "/api/chats/{id}/upload/init") {
        myChat()
        val size = b.s("size")?.toLongOrNull() ?: fail(400, "Нет размера")
        need(size in 0..MAX_MB * 1048576L, 413) { "Файл больше $MAX_MB МБ" }
        val t = rnd(24)
        S.chunks[t] = Chunk(me.id, b.s("name") ?: "file", size, b.s("content_type"))
        j("token" to t, "offset" to 0)
    }
    fun Ctx.chunk() = S.chunks[p("t")]?.takeIf { it.owner == me.id } ?: nf("Загрузка не найдена")
    h("GET", "/api/chats/uploads/{t}") { j("offset" to chunk().buf.size()) }
    h("PUT", "/api/chats/uploads/{t}") {
        val c = chunk(); val have = c.buf.size().toLong()
        val off = q("offset")?.toLongOrNull() ?: have
        need(off <= have, 409) { "Загружено только $have байт" }
        val data = raw ?: ByteArray(0)
        need(off + data.size <= c.size, 400) { "Больше заявленного размера" }
        if (off < have) c.buf = ByteArrayOutputStream().apply { write(c.buf.toByteArray(), 0, off.toInt()) } // a chunk sent again
        c.buf.write(data)
        j("offset" to c.buf.size())
    }
    h("POST", "/api/chats/uploads/{t}/finish") {
        val c = chunk()
        need(c.buf.size().toLong() == c.size, 409) { "Загружено ${c.buf.size()} из ${c.size} байт" }
        S.chunks.remove(p("t"))
        uploaded(attachment(c.buf.toByteArray(), c.name, c.mime))
    }

    h("GET", "/api/chats/stickers/all") { packList(me) }
    h("GET", "/api/chats/stickers/packs") { me.packs.mapNotNull { S.packs[it] }.map { packJ(it, me) } }
    h("POST", "/api/chats/stickers/packs/{pid}") { val id = URLDecoder.decode(p("pid"), "UTF-8"); S.packs[id] ?: nf("Набор не найден"); if (id !in me.packs) me.packs += id; packList(me) }
    h("DELETE", "/api/chats/stickers/packs/{pid}") { me.packs.remove(URLDecoder.decode(p("pid"), "UTF-8")); packList(me) }
    h("PUT", "/api/chats/stickers/order") { val ids = b.strs("ids").orEmpty().filter { it in me.packs }; val rest = me.packs - ids.toSet(); me.packs.clear(); me.packs += ids + rest; packList(me) }
    h("POST", "/api/stickers/my") { packJ(newPack(me, b.s("title").orEmpty()), me) }
    h("GET", "/api/stickers/my/{pid}") { packJ(S.packs[p("pid")] ?: nf("Набор не найден"), me) }
    h("PATCH", "/api/stickers/my/{pid}") { val p = myPack(); p.title = b.s("title")?.takeIf { it.isNotBlank() } ?: fail(400, "Нужно название"); packJ(p, me) }
    h("DELETE", "/api/stickers/my/{pid}") { val p = myPack(); S.packs.remove(p.id); S.users.values.forEach { it.packs.remove(p.id) } }
    h("POST", "/api/stickers/my/{pid}/stickers") { packJ(addSticker(myPack(), file(), f("emoji").orEmpty()), me) }
    h("DELETE", "/api/stickers/my/{pid}/stickers/{num}") {
        val p = myPack(); val n = p("num")
        need(p.stickers.removeIf { it.num.toString() == n || it.id == n }, 404) { "Стикер не найден" }
        packJ(p, me)
    }
    h("POST", "/api/me/stickers") {
        val name = f("pack_name").orEmpty()
        val p = S.packs.values.firstOrNull { it.owner == me.id && (it.id == name || it.title == name) } ?: newPack(me, name)
        packJ(addSticker(p, file(), f("emojis").orEmpty()), me)
    }

    h("GET", "/api/gifs") { me.gifs }
    h("POST", "/api/gifs") {
        val url = b.s("url") ?: fail(400, "Нет адреса")
        me.gifs.removeIf { it.s("url") == url }
        me.gifs.add(0, j("url" to url, "width" to b.i("width"), "height" to b.i("height"), "size" to (gifIndex().firstOrNull { it.s("url") == url }?.i("size") ?: 0)))
    }
    h("DELETE", "/api/gifs") { me.gifs.removeIf { it.s("url") == q("url") } }
    h("GET", "/api/gifs/search") { val t = q("q").orEmpty().trim(); j("results" to gifIndex().filter { t.isEmpty() || it.s("caption").orEmpty().contains(t, true) }.take(50)) }

    h("PUT", "/api/chats/{id}/theme") {
        val c = myChat(); val mb = c.mem(me)
        val pat = b.s("pattern").orEmpty(); val col = b.s("color").orEmpty()
        val t = if (pat.isEmpty() && col.isEmpty()) null else (mb.theme ?: c.theme ?: EMPTY).with("pattern" to pat.ifEmpty { null }, "color" to col.ifEmpty { null })
        if (b.z("for_both") == true) { c.theme = t; c.m.values.forEach { it.theme = null }; chatUpdate(c) } else { mb.theme = t; push(me.id, "chat.update", "chat" to cj(c, me)) }
        j("theme" to t)
    }
    h("POST", "/api/chats/{id}/wallpaper") {
        val c = myChat(); val mb = c.mem(me); val fl = file()
        mb.theme = (mb.theme ?: c.theme ?: EMPTY).with("image" to store(fl.bytes, "image/jpeg", fl.name), "dim" to (f("dim")?.toIntOrNull() ?: 0), "blur" to (f("blur") == "true"))
        push(me.id, "chat.update", "chat" to cj(c, me))
        j("theme" to mb.theme)
    }
    h("DELETE", "/api/chats/{id}/wallpaper") {
        val c = myChat(); val mb = c.mem(me)
        mb.theme = (mb.theme ?: c.theme)?.with("image" to null, "dim" to 0, "blur" to false)?.takeIf { it.s("pattern") != null || it.s("color") != null }
        push(me.id, "chat.update", "chat" to cj(c, me))
        j("theme" to mb.theme)
    }

    h("GET", "/api/chats/{id}/export") {
        val c = myChat()
        val title = c.title ?: c.peer(me)?.name ?: "chat"
        val rows = history(c, me.id).map { m -> Triple(iso(m.imported?.s("date")?.let(::parseTime) ?: m.at)!!, m.imported?.s("name") ?: senderTitle(m) ?: "", m) }
        when (q("format") ?: "txt") {
            "json" -> Out(bytes = j("chat" to j("id" to c.id, "title" to title, "kind" to c.kind), "messages" to rows.map { (d, n, m) ->
                j("id" to m.id, "date" to d, "from" to n, "from_id" to m.from, "text" to m.text, "attachment" to m.att?.s("name"))
            }).toString().toByteArray(), type = "application/json", file = "chat-${c.id}.json")
            "html" -> Out(bytes = ("<!doctype html><meta charset=utf-8><title>${esc(title)}</title><h1>${esc(title)}</h1>" +
                rows.joinToString("") { (d, n, m) -> "<p><small>$d</small> <b>${esc(n)}</b>: ${esc(label(m))}</p>" }).toByteArray(), type = "text/html", file = "chat-${c.id}.html")
            else -> Out(bytes = rows.joinToString("") { (d, n, m) -> "[$d] $n: ${label(m)}\n" }.toByteArray(), type = "text/plain; charset=utf-8", file = "chat-${c.id}.txt")
        }
    }
    h("POST", "/api/chats/{id}/import") {
        val c = myChat()
        if (c.group) need(c.mem(me).admin) { "Импорт доступен администраторам" }
        val text = file().bytes.decodeToString()
        val rows = parseImport(text)
        need(rows.isNotEmpty(), 400) { "В файле не найдено сообщений" }
        rows.forEach { (d, n, t) -> Msg(S.nid(), c.id, me.id, t).also { it.imported = j("name" to n, "date" to d); S.msgs[it.id] = it; c.msgs += it } }
        c.updated = now(); c.m.values.forEach { it.hidden = false }
        chatUpdate(c)
        j("imported" to rows.size, "chat_id" to c.id)
    }
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
private val TXT = Regex("""^\[(.+?)] ([^:]+): (.*)$""")
private val PHONE_EXPORT = Regex("""^(\d{1,2})[./](\d{1,2})[./](\d{2,4}),? (\d{1,2}:\d{2})(?::\d{2})? [-–] ([^:]+): (.*)$""")

/** Reads this server's export (json or txt) or a common "dd.mm.yy, hh:mm - name: text" export. Rows: (iso date, name, text). */
fun parseImport(s: String): List<Triple<String, String, String>> {
    runCatching { Json.parseToJsonElement(s) }.getOrNull()?.let { e ->
        val arr = (e as? JsonObject)?.get("messages") as? JsonArray ?: e as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }.map { Triple(it.s("date") ?: iso(now())!!, it.s("from") ?: "", it.s("text").orEmpty()) }.filter { it.third.isNotBlank() }
    }
    val out = mutableListOf<Triple<String, String, String>>()
    for (line in s.lines()) {
        TXT.find(line)?.let { out += Triple(it.groupValues[1], it.groupValues[2], it.groupValues[3]); continue }
        PHONE_EXPORT.find(line)?.let { r ->
            val (d, mo, y, t, n, x) = r.destructured
            val yy = if (y.length == 2) "20$y" else y
            out += Triple("$yy-${mo.padStart(2, '0')}-${d.padStart(2, '0')}T${t.padStart(5, '0')}:00Z", n, x); continue
        }
        if (out.isNotEmpty() && line.isNotBlank()) out[out.size - 1] = out.last().let { Triple(it.first, it.second, it.third + "\n" + line) }
    }
    return out
}
