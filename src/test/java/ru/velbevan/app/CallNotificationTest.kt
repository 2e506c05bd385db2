/*
 * Checks that the notification of an ongoing one-to-one call leads back into that same call. The
 * test signs in, dials a second simulated Phone and waits until both sides connect. It then takes
 * the intent that CallService put on its foreground notification and delivers it to MainActivity
 * after a pause, stop and restart. Preferences are wiped and pointed at the stub server before the
 * activity is built, so setup order matters.
 */
package ru.velbevan.app

import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn

@RunWith(RobolectricTestRunner::class)
class CallNotificationTest {
    /** Уведомление идущего звонка ведёт в MainActivity, и она возвращает в тот же звонок. */
    @Test
    fun theOngoingCallNotificationLeadsBackToTheCall() {
        val app = RuntimeEnvironment.getApplication()
        // Clearing the whole preferences file drops any token or settings still stored in this
        // process, so signIn below starts from a fresh account.
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        Prefs(app).serverUrl = server.url
        // Без пульсирующего кольца: бесконечная анимация не даёт главному потоку Robolectric затихнуть.
        AppSettings.load(app); AppSettings.setPower(call = false)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The ViewModel comes from the activity's own provider, so it is the instance the activity
        // keeps through the pause and restart and can still be checked after the intent arrives.
        val vm = ViewModelProvider(activity.get())[AppViewModel::class.java]
        signIn(vm, "+7 900 140-00-06", "Анна")
        val peer = Phone(6, "Борис")
        vm.openChatWith(peer.me.id)
        await("чат") { vm.activeChatId != null }
        vm.startCall(vm.activeChatId!!)
        await("звонок у другого") { peer.call?.status == "ringing" }
        peer.accept()
        await("соединение") { vm.callConnected && "CONNECTED" in peer.states }
        val id = vm.call!!.id

        // Сервис звонка держит уведомление «Идёт звонок»; его нажатие открывает приложение с open_call.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == CallService::class.java.name }
        // The recorded intent is replayed into a real CallService through create() and
        // startCommand, and the notification is read from that service.
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        val n = shadowOf(service.get()).lastForegroundNotification
        val open = shadowOf(n.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open_call", false))
        // Pause, stop, restart and newIntent act like leaving the app and tapping the notification
        // while MainActivity is still alive.
        activity.pause().stop()
        activity.restart().newIntent(open).resume()
        // The id captured before must not change, so the intent resumes the existing call instead
        // of starting another, and busy must be false.
        await("звонок на месте") { vm.call?.id == id && vm.callConnected && !vm.busy }
        assertEquals("active", vm.call!!.status)
        vm.hangupCall()
        await("звонок окончен") { peer.call?.status == "ended" }
        peer.close()
        activity.pause().stop().destroy()
    }
}
