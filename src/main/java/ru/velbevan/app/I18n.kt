package ru.velbevan.app

import android.content.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Мини-i18n. Русская строка — ключ. При lang=="en" переводим по очереди:
 *  1) exact[s] — полная фраза (из assets/i18n_en.json);
 *  2) exact/week по обрезанной строке, затем rules — счётчики, минуты, даты;
 *  3) паттерны из i18n_en.json (литералы сопоставляем, подставляемые места
 *     переводим рекурсивно).
 * Результаты кэшируются в LRU-кэше с ограничением размера. */
object I18n {
    var lang = "ru"; private set
    private val exact = HashMap<String, String>()
    private var pats = emptyList<Pat>()
    /**
     * Access-ordered map, so a read refreshes an entry and the least recently used one is evicted
     * once size exceeds 4000.
     */
    private val cache = object : LinkedHashMap<String, String>(512, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, String>?) = size > 4000
    }
    private val cyr = Regex("[А-Яа-яЁё]")

    fun init(ctx: Context) {
        lang = ctx.getSharedPreferences("svoi_i18n", Context.MODE_PRIVATE).getString("lang", "ru") ?: "ru"
        // Loads dictionaries only for English and only once; set() clears exact so this runs
        // again.
        if (lang != "en" || exact.isNotEmpty()) return
        try {
            // Any load failure is swallowed: entries already put into exact stay, and patterns
            // stay empty.
            val obj = appJson.parseToJsonElement(ctx.assets.open("i18n_en.json").bufferedReader().use { it.readText() }) as JsonObject
            (obj["exact"] as JsonObject).forEach { (k, v) -> exact[k] = v.jsonPrimitive.content }
            pats = (obj["patterns"] as JsonArray).map { p ->
                val a = p as JsonArray
                val regex = a[0].jsonPrimitive.content; val en = a[1].jsonPrimitive.content
                // Placeholder indices are kept in order of appearance, so capture group i+1 holds
                // placeholder order[i]. Example: "Привет, {0}!" gives literals "Привет, " and "!"
                // around one lazy group, with order [0].
                val parts = regex.split(Regex("\\{(\\d+)\\}"))
                val order = Regex("\\{(\\d+)\\}").findAll(regex).map { it.groupValues[1].toInt() }.toList()
                val sb = StringBuilder("^")
                parts.forEachIndexed { i, l -> sb.append(if (l.isEmpty()) "" else Regex.escape(l)); if (i < order.size) sb.append("([\\s\\S]+?)") }
                sb.append("$")
                val lit = parts.sumOf { it.length }
                // Patterns with under 2 literal characters would match nearly anything, so they
                // are dropped; longest literals are tried first.
                if (lit < 2) null else Pat(Regex(sb.toString()), en, order, lit)
            }.filterNotNull().sortedByDescending { it.lit }
        } catch (_: Throwable) {}
    }

    private class Pat(val re: Regex, val en: String, val order: List<Int>, val lit: Int)

    /**
     * Only exactly "1" takes the singular, so "21" yields "21 members".
     */
    private fun pl(n: String, one: String, many: String) = n + " " + (if (n == "1") one else many)
    private val months = mapOf(
        "января" to "January", "февраля" to "February", "марта" to "March",
        "апреля" to "April", "мая" to "May", "июня" to "June", "июля" to "July",
        "августа" to "August", "сентября" to "September", "октября" to "October",
        "ноября" to "November", "декабря" to "December")
    private val week = mapOf("пн" to "Mon", "вт" to "Tue", "ср" to "Wed", "чт" to "Thu", "пт" to "Fri", "сб" to "Sat", "вс" to "Sun")
    /**
     * A rule returning null, such as one for an unknown month word, falls through to later steps;
     * "5 марта" becomes "March 5".
     */
    private val rules: List<Pair<Regex, (MatchResult) -> String?>> = listOf(
        Regex("^(\\d+) участник(?:а|ов)?$") to { m -> pl(m.groupValues[1], "member", "members") },
        Regex("^(\\d+) подписчик(?:а|ов)?$") to { m -> pl(m.groupValues[1], "subscriber", "subscribers") },
        Regex("^(\\d+) сообщени(?:е|я|й)$") to { m -> pl(m.groupValues[1], "message", "messages") },
        Regex("^(\\d+) комментари(?:й|я|ев)$") to { m -> pl(m.groupValues[1], "comment", "comments") },
        Regex("^(\\d+) (?:голос|голоса|голосов)$") to { m -> pl(m.groupValues[1], "vote", "votes") },
        Regex("^(\\d+) мин$") to { m -> "${m.groupValues[1]} min" },
        Regex("^(\\d{1,2}) ([а-я]+)(?: (\\d{4}))?$") to { m -> months[m.groupValues[2]]?.let { "$it ${m.groupValues[1]}${if (m.groupValues[3].isNotEmpty()) ", " + m.groupValues[3] else ""}" } }
    )

    /** Не-EN язык или нет кириллицы → возврат как есть; иначе перевод с кэшированием. */
    fun tr(s: String, depth: Int = 0): String {
        if (lang != "en" || s.isEmpty() || !cyr.containsMatchIn(s)) return s
        // compute runs outside the lock, so concurrent callers may translate the same string
        // twice; the later write wins. Only a top-level result, with every pattern level, is kept.
        synchronized(cache) { cache[s]?.let { return it } }
        val out = compute(s, depth)
        if (depth == 0) synchronized(cache) { cache[s] = out }
        return out
    }

    private fun compute(s: String, depth: Int): String {
        exact[s]?.let { return it }
        // Whitespace around the trimmed text is put back around its translation.
        val lead = s.takeWhile { it.isWhitespace() }; val trail = s.takeLastWhile { it.isWhitespace() }
        val c = s.trim()
        exact[c]?.let { return lead + it + trail }
        week[c]?.let { return lead + it + trail }
        for ((re, fn) in rules) { re.find(c)?.let { fn(it)?.let { v -> return lead + v + trail } } }
        if (depth < 2) {  // рекурсия на подставляемых местах; глубина ограничивает вложенность
            for (q in pats) {
                val m = q.re.find(c) ?: continue
                val map = HashMap<Int, String>()
                // Captures go through tr with depth+1, so pattern nesting stops after two levels.
                q.order.forEachIndexed { i, idx -> map[idx] = tr(m.groupValues[i + 1], depth + 1) }
                return lead + Regex("\\{(\\d+)\\}").replace(q.en) { mm -> map[mm.groupValues[1].toInt()] ?: "" } + trail
            }
        }
        return s  // не перевели — оставим как есть
    }

    /** Сохраняет язык, сбрасывает словари и кэш и загружает их заново. */
    fun set(ctx: Context, value: String) {
        ctx.getSharedPreferences("svoi_i18n", Context.MODE_PRIVATE).edit().putString("lang", value).apply()
        // exact must be cleared first, since init returns early while it is non-empty.
        exact.clear(); pats = emptyList(); synchronized(cache) { cache.clear() }; init(ctx)
    }
}

/** Ключ = русская фраза; при lang==en отдаём перевод, иначе фразу как есть. */
fun String.tr(): String = I18n.tr(this)
