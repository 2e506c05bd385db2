// Stand-in for the app's server, written for development and tests: all state in memory, bound to localhost.
package ru.velbevan.stub

import io.ktor.http.*
import io.ktor.http.content.*
import io.ktor.server.application.*
import io.ktor.server.cio.*
import io.ktor.server.engine.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.utils.io.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import java.time.Instant
import java.time.OffsetDateTime

/**
 * In-process entry for tests: `val s = StubServer.start()` (port 0 = a free port), then `s.url`,
 * `s.code(phone)` (the last login/deletion code "sent" to that phone) and `s.stop()`.
 * One instance per JVM at a time: start() begins with empty state.
 */
object StubServer {
    class Running(val port: Int, private val server: EmbeddedServer<*, *>) {
        val url get() = "http://127.0.0.1:$port"
        fun code(phone: String): String? = synchronized(S) { S.codes[phone]?.code }
        fun stop() = server.stop(100, 1000)
    }

    fun start(port: Int = 0, host: String = "127.0.0.1"): Running {
        S = State()
        val srv = embeddedServer(CIO, port = port, host = host) { module() }.start(wait = false)
        val p = runBlocking { srv.engine.resolvedConnectors().first().port }
        log("listening on http://$host:$p (realtime: ws://$host:$p/ws)")
        return Running(p, srv)
    }
}

/** `--port N` / `-Dstub.port` / `STUB_PORT` (default 8080), `--host` likewise (default 127.0.0.1). */
fun main(args: Array<String>) {
    fun opt(n: String) = args.indexOf("--$n").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        ?: System.getProperty("stub.$n") ?: System.getenv("STUB_${n.uppercase()}")
    StubServer.start(opt("port")?.toInt() ?: 8080, opt("host") ?: "127.0.0.1")
    Thread.currentThread().join()
}

fun Application.module() {
    install(WebSockets)
    routing { core(); auth(); settings(); messages(); media(); groups(); stories(); calls(); bots(); realtime() }
    launch { while (isActive) { delay(1000); synchronized(S) { runCatching { tick() }.onFailure { log("tick: $it") } } } }
}

fun log(s: String) = println("[stub] $s")

// ---- time ----
fun now() = System.currentTimeMillis()
fun iso(ms: Long?) = ms?.let { Instant.ofEpochMilli(it).toString() }
fun parseTime(s: String?): Long? = s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() ?: runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
const val HOUR = 3_600_000L
const val DAY = 24 * HOUR

// ---- JSON ----
fun jv(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(buildMap { v.forEach { (k, x) -> if (x != null) put(k.toString(), jv(x)) } })
    is Iterable<*> -> JsonArray(v.map(::jv))
    else -> JsonPrimitive(v.toString())
}
/** Object from pairs; null values are left out (the client decodes a missing key as its default). */
fun j(vararg p: Pair<String, Any?>) = jv(mapOf(*p)) as JsonObject
fun JsonObject.with(vararg p: Pair<String, Any?>) = jv(this + p) as JsonObject
fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
fun JsonObject.i(k: String) = s(k)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
fun JsonObject.d(k: String) = s(k)?.toDoubleOrNull()
fun JsonObject.z(k: String) = s(k)?.toBooleanStrictOrNull()
fun JsonObject.o(k: String) = this[k] as? JsonObject
fun JsonObject.ints(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }
fun JsonObject.strs(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
val EMPTY = JsonObject(emptyMap())

// ---- request plumbing ----
class Fail(val code: Int, msg: String) : Exception(msg)
fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
fun nf(what: String = "Не найдено"): Nothing = fail(404, what)
fun need(ok: Boolean, code: Int = 403, msg: () -> String) { if (!ok) fail(code, msg()) }

class Part(val name: String, val mime: String, val bytes: ByteArray)
class Form(val f: Map<String, String>, val files: Map<String, Part>)
/** A non-JSON or non-200 answer. */
class Out(val status: Int = 200, val body: Any? = null, val bytes: ByteArray? = null, val type: String? = null, val file: String? = null)

class Ctx(val call: ApplicationCall, val b: JsonObject, val form: Form?, val raw: ByteArray?) {
    lateinit var me: User
    lateinit var sess: Session
    fun login() {
        val t = bearer(call, false) ?: fail(401, "Нужна авторизация")
        sess = S.sessions[t] ?: fail(401, "Сессия завершена")
        me = S.users[sess.uid] ?: fail(401, "Аккаунт удалён")
        sess.seen = now()
    }
    fun p(n: String) = call.parameters[n] ?: nf()
    fun id(n: String = "id") = p(n).toIntOrNull() ?: nf()
    fun q(n: String) = call.request.queryParameters[n]
    /** A form field, falling back to the query string. */
    fun f(n: String) = form?.f?.get(n) ?: q(n)
    fun file(n: String = "file") = form?.files?.get(n) ?: fail(400, "Нет файла $n")
    /** Scheme and host the client used, for links the client opens. */
    val origin get() = "http://" + (call.request.headers[HttpHeaders.Host] ?: "127.0.0.1")
}

fun bearer(call: ApplicationCall, query: Boolean) =
    call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (query) call.request.queryParameters["token"] else null

fun Route.h(m: String, path: String, auth: Boolean = true, f: Ctx.() -> Any?) {
    route(path, HttpMethod.parse(m)) { handle { serve(call, auth, f) } }
}

suspend fun serve(call: ApplicationCall, auth: Boolean, f: Ctx.() -> Any?) {
    val r: Any? = try {
        val ct = call.request.contentType()
        var form: Form? = null
        var raw: ByteArray? = null
        var b = EMPTY
        if (ct.match(ContentType.MultiPart.FormData)) form = readForm(call)
        else if (call.request.httpMethod != HttpMethod.Get) {
            val bytes = call.receive<ByteArray>()
            when {
                ct.match(ContentType.Application.OctetStream) -> raw = bytes
                ct.match(ContentType.Application.FormUrlEncoded) -> b = parseQueryString(bytes.decodeToString()).let { p -> jv(p.names().associateWith { p[it] }) as JsonObject }
                bytes.isNotEmpty() -> b = runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrNull() ?: fail(400, "Ожидался JSON-объект")
            }
        }
        synchronized(S) { Ctx(call, b, form, raw).run { if (auth) login(); f() } }
    } catch (e: Fail) {
        Out(e.code, j("detail" to e.message))
    } catch (e: Exception) {
        log("${call.request.httpMethod.value} ${call.request.uri}: $e"); Out(500, j("detail" to "Ошибка сервера: $e"))
    }
    respond(call, r)
}

suspend fun respond(call: ApplicationCall, r: Any?) {
    val o = r as? Out ?: Out(body = r)
    val st = HttpStatusCode.fromValue(o.status)
    if (o.bytes != null) {
        o.file?.let { call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$it\"") }
        call.respondBytes(o.bytes, ContentType.parse(o.type ?: "application/octet-stream"), st)
    } else call.respondText(jv(o.body.takeUnless { it == null || it == Unit } ?: j("ok" to true)).toString(), ContentType.Application.Json, st)
}

suspend fun readForm(call: ApplicationCall): Form {
    val f = HashMap<String, String>(); val files = HashMap<String, Part>()
    call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { p ->
        when (p) {
            is PartData.FileItem -> files[p.name ?: "file"] = Part(p.originalFileName ?: "file", p.contentType?.toString() ?: "application/octet-stream", p.provider().toByteArray())
            is PartData.FormItem -> f[p.name ?: ""] = p.value
            else -> {}
        }
        p.release()
    }
    return Form(f, files)
}

// ---- health, features, stored media, stub-only test endpoints ----
fun Route.core() {
    h("GET", "/api/health", false) { j("api" to 1, "support_email" to System.getProperty("stub.support_email", "support@localhost")) }
    // translate/transcribe are plain stand-ins (Settings.kt); no video transcoding here.
    h("GET", "/api/features", false) { j("translate" to true, "transcribe" to true, "max_file_mb" to MAX_MB, "video_edit" to false) }
    for (prefix in listOf("/media", "/stickers")) get("$prefix/{path...}") {
        val b = synchronized(S) { S.blobs[call.request.path()] }
        if (b == null) call.respond(HttpStatusCode.NotFound) else call.respondBytes(b.bytes, ContentType.parse(b.mime))
    }
    // App updates: version.json and the installer, served from the folder -Dstub.download_dir names (none: 404).
    get("/download/{name}") {
        val f = System.getProperty("stub.download_dir")?.let { java.io.File(it, call.parameters["name"]!!.substringAfterLast('/')) }
        if (f == null || !f.isFile) call.respond(HttpStatusCode.NotFound) else call.respondBytes(f.readBytes(), ContentType.Application.OctetStream)
    }
    // Stub only: the last code "sent" to a phone (login or account deletion), also printed to stdout.
    h("GET", "/stub/codes", false) { val c = S.codes[q("phone") ?: nf()] ?: nf("Код не отправлялся"); j("phone" to q("phone"), "code" to c.code, "purpose" to c.purpose, "email" to c.email) }
    // Stub only: what the web side does for QR login. POST {device?} → {token}; GET → {approved, token?}.
    h("POST", "/stub/qr", false) { val t = rnd(24); S.qr[t] = Qr(b.s("device") ?: "Browser", call.request.local.remoteAddress); j("token" to t) }
    h("GET", "/stub/qr/{t}", false) { val qr = S.qr[p("t")] ?: nf(); j("approved" to (qr.session != null), "token" to qr.session) }
}

const val MAX_MB = 256
private val rng = java.security.SecureRandom()
fun rnd(n: Int, abc: String = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789") = String(CharArray(n) { abc[rng.nextInt(abc.length)] })
fun digits(n: Int) = rnd(n, "0123456789")

/** Once a second: due scheduled messages, auto-delete timers, unanswered calls, expired stories, self-destructing accounts. */
fun tick() {
    val t = now()
    for (c in S.chats.values.toList()) {
        c.sched.filter { !it.whenOnline && (it.at ?: Long.MAX_VALUE) <= t }.forEach { fire(c, it) }
        purge(c, c.msgs.filter { !it.deleted && it.ttl > 0 && it.at + it.ttl * 1000L <= t })
    }
    callTick()
    storyTick()
    for (u in S.users.values.filter { !it.deleted && !it.bot && !it.online }) {
        val months = u.str("delete_after_months")?.toIntOrNull() ?: 0
        val last = maxOf(u.lastSeen, S.sessions.values.filter { it.uid == u.id }.maxOfOrNull { it.seen } ?: 0)
        if (months > 0 && last + months * 30 * DAY < t) deleteAccount(u)
    }
}
