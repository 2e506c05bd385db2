/*
 * Tallies estimated network bytes in shared preferences, keyed by network type, category and
 * direction, and is fed by an OkHttp interceptor. Call init first; before it, add drops data and
 * reads return zero. since holds a start time that reset renews.
 */
package ru.velbevan.app

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Interceptor

object Traffic {
    private var prefs: SharedPreferences? = null
    fun init(ctx: Context) {
        if (prefs == null) prefs = ctx.applicationContext
            .getSharedPreferences("velbevan_traffic", Context.MODE_PRIVATE)
    }
    /**
     * Synchronized so concurrent read-add-write cycles on one key don't lose increments; keys look
     * like wifi_msg_out.
     */
    @Synchronized fun add(cat: String, sent: Long, got: Long) {
        val p = prefs ?: return
        // Any network setting other than wifi is counted as mobile.
        val net = if (AppSettings.network() == "wifi") "wifi" else "mobile"
        p.edit()
            .putLong("${net}_${cat}_out", p.getLong("${net}_${cat}_out", 0L) + sent)
            .putLong("${net}_${cat}_in", p.getLong("${net}_${cat}_in", 0L) + got)
            .apply()
    }
    fun get(net: String, cat: String, dir: String): Long =
        prefs?.getLong("${net}_${cat}_${dir}", 0L) ?: 0L
    fun total(net: String? = null): Long {
        var t = 0L
        for (n in listOf("wifi", "mobile").filter { net == null || it == net })
            for (c in listOf("msg", "media", "call"))
                t += get(n, c, "in") + get(n, c, "out")
        return t
    }
    /**
     * Lazily stores the current time on first read, so 0 means unset.
     */
    fun since(): Long {
        val v = prefs?.getLong("since", 0L) ?: 0L
        if (v > 0L) return v
        val now = System.currentTimeMillis()
        prefs?.edit()?.putLong("since", now)?.apply()
        return now
    }
    fun reset() { prefs?.edit()?.clear()?.putLong("since", System.currentTimeMillis())?.apply() }

    val interceptor = Interceptor { chain ->
        val req = chain.request()
        val resp = chain.proceed(req)
        // Accounting failures are swallowed, so the response is still returned.
        runCatching {
            val p = req.url.encodedPath
            val media = p.startsWith("/media/") || p.startsWith("/stickers/") ||
                p.startsWith("/app/stickers/") || p.startsWith("/download/")
            // a fixed 300 bytes is added to each direction on top of the body size
            val out = (req.body?.contentLength() ?: 0L).coerceAtLeast(0L) + 300L
            // A -1 unknown length clamps to 0 first, so an empty exchange counts 300 each way.
            val inb = ((resp.body)?.contentLength() ?: 0L).coerceAtLeast(0L) + 300L
            add(if (media) "media" else "msg", out, inb)
        }
        resp
    }
}
