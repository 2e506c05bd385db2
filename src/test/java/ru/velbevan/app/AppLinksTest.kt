/*
 * Checks that app links to a person, a sticker set and a folder resolve to MainActivity. It also
 * checks that delivering a person link to a running activity opens the chat with that person.
 */
package ru.velbevan.app

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn

@RunWith(RobolectricTestRunner::class)
class AppLinksTest {
    /** N1: ссылки на человека, набор стикеров и папку ведут в приложение; ссылка на человека открывает чат с ним. */
    @Test
    fun personStickerAndFolderLinksOpenTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // Clears the stored prefs and sets up a test WorkManager before any model or activity is
        // built.
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val bob = model()
        signIn(bob, "+7 900 171-00-01", "Борис")
        runBlocking { bob.api.updateMe("Борис", "bob_links") }
        bob.onBackground()
        // bob gets the username bob_links and goes to the background. His token is then cleared,
        // so the activity starts signed out.
        Prefs(app).token = null

        val links = listOf("u/bob_links", "s/1", "folder/abc").map { Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/$it")) }
        // Each assertion is labelled with its link, so a failure names the link that did not
        // resolve.
        for (i in links) assertEquals(i.dataString, MainActivity::class.java.name, app.packageManager.resolveActivity(i, 0)?.activityInfo?.name)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(activity.get())[AppViewModel::class.java]
        signIn(vm, "+7 900 171-00-02", "Вера")
        // The person link arrives through newIntent on the activity that is already running.
        activity.newIntent(links[0].setClass(app, MainActivity::class.java))
        await("чат с Борисом") { vm.activeChatId != null && vm.chats[vm.activeChatId!!]?.let(vm::chatTitle) == "Борис" }
        activity.pause().stop().destroy()
    }
}
