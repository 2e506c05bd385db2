// Stand-in for the push transport (a Google service that is not rebuilt here): it gives this install
// a push token as the transport's SDK would on first start, and hands a data push to the app as the
// platform would on delivery. Nothing is sent over a network.
package ru.velbevan.push

import android.content.Context
import java.util.UUID
import ru.velbevan.app.Prefs
import ru.velbevan.app.Push

object PushTransport {
    /** The token of this install, made once and kept where the app reads it (Prefs.fcmToken). */
    fun register(ctx: Context): String {
        val prefs = Prefs(ctx)
        // A local random UUID that is never refreshed; FCM issues its own tokens and may rotate
        // them.
        return prefs.fcmToken ?: UUID.randomUUID().toString().also { prefs.fcmToken = it }
    }

    /** A delivered data push: the app shows it. */
    fun deliver(ctx: Context, data: Map<String, String>) = Push.show(ctx, data)
}
