// Stand-in for the app's server, written for development and tests: my bots, web apps, inline buttons and a small /bot<token>/<method> interface.
package ru.velbevan.stub

import io.ktor.server.routing.*
import kotlinx.serialization.json.*
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun botJ(b: User, v: User) = j("bot" to uj(b, v), "token" to b.token.takeIf { b.owner == v.id })
fun Ctx.myBot() = S.users[id("bid")]?.takeIf { it.bot && it.owner == me.id && !it.deleted } ?: nf("Бот не найден")
fun tgUser(u: User) = j("id" to u.id, "is_bot" to u.bot, "first_name" to u.name, "username" to u.username)
fun tgMsg(m: Msg): JsonObject {
    val c = S.chats[m.chat]
    return j("message_id" to m.id, "from" to S.users[m.from]?.let(::tgUser), "date" to m.at / 1000, "text" to m.text.takeIf { it.isNotEmpty() },
        "chat" to j("id" to m.chat, "type" to when (c?.kind) { "group" -> "group"; "channel" -> "channel"; else -> "private" }, "title" to c?.title),
        "reply_markup" to m.markup)
}
fun enqueue(bot: User, key: String, v: JsonObject) { S.botQueue.getOrPut(bot.id) { mutableListOf() } += j("update_id" to ++S.updSeq, key to v) }
/** Messages reach the bots of the chat through getUpdates. */
fun botNotify(c: Chat, m: Msg) { if (m.service == null) c.users().filter { it.bot && it.id != m.from }.forEach { enqueue(it, "message", tgMsg(m)) } }

private fun hmac(key: ByteArray, data: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data.toByteArray()) }
/** Signed the way web apps of bots expect: hash over the sorted fields with a key derived from the bot token. */
fun initData(bot: User, u: User, chat: Int?): String {
    val f = sortedMapOf("auth_date" to (now() / 1000).toString(), "query_id" to rnd(16), "user" to tgUser(u).toString(), "chat_instance" to chat?.toString())
        .filterValues { it != null }
    val hash = hmac(hmac("WebAppData".toByteArray(), bot.token.orEmpty()), f.entries.joinToString("\n") { "${it.key}=${it.value}" }).joinToString("") { "%02x".format(it) }
    return (f + ("hash" to hash)).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
}

fun Route.bots() {
    h("GET", "/api/bots") { S.users.values.filter { it.bot && it.owner == me.id && !it.deleted }.map { botJ(it, me) } }
    h("POST", "/api/bots") {
        val name = b.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Введите имя бота")
        val un = b.s("username")?.removePrefix("@").orEmpty()
        need(USERNAME.matches(un) && un.endsWith("bot", true), 400) { "Имя пользователя бота: 5–32 символа, оканчивается на bot" }
        need(usernameFree(un, 0), 400) { "Это имя пользователя занято" }
        val bot = User(S.nid(), null).apply { this.bot = true; owner = me.id; p["name"] = JsonPrimitive(name); p["username"] = JsonPrimitive(un); token = "$id:${rnd(35)}" }
        S.users[bot.id] = bot
        botJ(bot, me)
    }
    h("POST", "/api/bots/{bid}/token") { val bot = myBot(); bot.token = "${bot.id}:${rnd(35)}"; botJ(bot, me) }
    h("DELETE", "/api/bots/{bid}") { val bot = myBot(); bot.deleted = true; bot.token = null; S.botQueue.remove(bot.id) }
    h("POST", "/api/bots/{bid}/webapp") {
        val bot = S.users[id("bid")]?.takeIf { it.bot && !it.deleted } ?: nf("Бот не найден")
        val url = b.s("url")?.takeIf { it.startsWith("https://") || it.startsWith("http://") } ?: fail(400, "Неверный адрес приложения")
        j("url" to url, "init_data" to initData(bot, me, b.i("chat_id")), "title" to bot.name)
    }
    h("POST", "/api/bots/{bid}/webapp/data") {
        val bot = S.users[id("bid")]?.takeIf { it.bot && !it.deleted } ?: nf("Бот не найден")
        val c = openDirect(me, bot)
        enqueue(bot, "message", j("message_id" to 0, "from" to tgUser(me), "date" to now() / 1000, "chat" to j("id" to c.id, "type" to "private"),
            "web_app_data" to j("data" to b.s("data").orEmpty(), "button_text" to "")))
    }
    h("POST", "/api/chats/{id}/messages/{mid}/callback") {
        val c = myChat(); val m = msg(c, id("mid"))
        val bot = S.users[m.from]?.takeIf { it.bot && !it.deleted } ?: fail(400, "Кнопка не от бота")
        val qid = rnd(20)
        S.callbacks[qid] = me.id to m.id
        enqueue(bot, "callback_query", j("id" to qid, "from" to tgUser(me), "message" to tgMsg(m), "chat_instance" to c.id.toString(), "data" to b.s("data").orEmpty()))
    }

    // The bot side: /bot<token>/<method> with parameters in the query, a JSON body or a form. Only the methods below.
    route("/{bt}/{method}") {
        handle {
            if (call.parameters["bt"]?.startsWith("bot") != true) return@handle respond(call, Out(404, j("detail" to "Не найдено")))
            serve(call, false) {
                val a = jv(call.request.queryParameters.entries().associate { it.key to it.value.firstOrNull() } + b) as JsonObject
                try {
                    val bot = S.users.values.firstOrNull { it.bot && !it.deleted && it.token == p("bt").removePrefix("bot") } ?: fail(401, "Unauthorized")
                    j("ok" to true, "result" to botMethod(bot, p("method"), a))
                } catch (e: Fail) { Out(e.code, j("ok" to false, "error_code" to e.code, "description" to e.message)) }
            }
        }
    }
}

/**
 * getMe answers can_join_groups and supports_inline_queries with fixed values here, while the
 * public Bot API reports the bot's own settings.
 */
fun botMethod(bot: User, method: String, a: JsonObject): Any = when (method) {
    "getMe" -> tgUser(bot).with("can_join_groups" to true, "supports_inline_queries" to false)
    "sendMessage" -> {
        val c = S.chats[a.i("chat_id") ?: 0]?.takeIf { bot.id in it.m } ?: fail(400, "Bad Request: chat not found")
        val kb = when (val rm = a["reply_markup"]) { is JsonObject -> rm; is JsonPrimitive -> rm.contentOrNull?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }; else -> null }
        val m = compose(c, bot, j("text" to a.s("text"), "reply_to_id" to a.i("reply_to_message_id")))
        // Only an inline_keyboard markup is kept here: reply keyboards, parse_mode and entities
        // are dropped, whereas the Bot API applies them.
        m.markup = kb?.takeIf { it["inline_keyboard"] is JsonArray }
        deliver(c, m); tgMsg(m)
    }
    "setMyCommands" -> {
        // scope and language_code are ignored, so one list serves every chat, unlike the Bot API,
        // which keeps lists per scope and language.
        bot.commands = when (val cs = a["commands"]) { is JsonPrimitive -> cs.contentOrNull?.let(Json::parseToJsonElement); else -> cs } as? JsonArray
            ?: fail(400, "Bad Request: commands must be an array")
        // Open chats with the bot learn the new list, as with setChatMenuButton.
        S.chats.values.filter { bot.id in it.m && it.kind == "direct" }.forEach(::chatUpdate); true
    }
    "setChatMenuButton" -> {
        // chat_id is required here; in the Bot API an omitted chat_id changes the bot's default
        // menu button.
        val c = S.chats[a.i("chat_id") ?: 0]?.takeIf { bot.id in it.m && it.kind == "direct" } ?: fail(400, "Bad Request: chat not found")
        val mb = when (val x = a["menu_button"]) { is JsonObject -> x; is JsonPrimitive -> x.contentOrNull?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }; else -> null }
        val url = (mb?.get("web_app") as? JsonObject)?.s("url")
        if (mb?.s("type") == "web_app" && url != null) c.set["bot_menu"] = j("text" to (mb.s("text") ?: "Открыть"), "url" to url) else c.set.remove("bot_menu")
        chatUpdate(c); true
    }
    "getUpdates" -> {
        // getUpdates answers at once and ignores timeout, so there is no long polling as in the
        // Bot API; a negative offset also removes nothing here instead of counting from the end of
        // the queue.
        val q = S.botQueue.getOrPut(bot.id) { mutableListOf() }
        a.i("offset")?.let { off -> q.removeIf { it.i("update_id")!! < off } }
        q.take((a.i("limit") ?: 100).coerceIn(1, 100))
    }
    "answerCallbackQuery" -> {
        val (uid, mid) = S.callbacks.remove(a.s("callback_query_id")) ?: fail(400, "Bad Request: query is too old or query ID is invalid")
        // Only text and show_alert are used here; url and cache_time, which the Bot API accepts,
        // are ignored.
        a.s("text")?.takeIf { it.isNotEmpty() }?.let { push(uid, "bot.alert", "text" to it, "show_alert" to (a.z("show_alert") == true), "chat_id" to S.msgs[mid]?.chat, "message_id" to mid, "bot_id" to bot.id) }
        true
    }
    else -> fail(404, "Not Found: $method is not offered by this stand-in")
}
