/*
 * Checks that text shared into MainActivity through ACTION_SEND lands in the model's pendingShare,
 * and that once cleared it stays cleared when the activity is recreated. A signed-in user is
 * created and backgrounded first so the activity starts with a session. WorkManager gets a test
 * initializer before the activity is built.
 */
package ru.velbevan.app

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.user

/** Текст, которым поделились из другого приложения (отдельный класс: одна MainActivity на процесс). */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest {
    /** Поделиться открывает выбор чата; закрытый выбор не возвращается при повороте экрана. */
    @Test
    fun aSharedTextIsOfferedOnceAndARotationDoesNotOfferItAgain() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        user("+7 900 181-00-01", "Лиза").onBackground()
        val send = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Статья").putExtra(Intent.EXTRA_TEXT, "Статья https://example.org/a")
        val activity = Robolectric.buildActivity(MainActivity::class.java, send).setup()
        // The activity's ViewModelProvider yields the model it uses, and after recreate the
        // retained one; a re-read of the launch intent would show up as a non-null pendingShare.
        val vm = ViewModelProvider(activity.get())[AppViewModel::class.java]
        assertEquals("Статья https://example.org/a", vm.pendingShare?.text)
        vm.pendingShare = null  // «Отправить в…» закрыт
        activity.recreate()
        assertNull(ViewModelProvider(activity.get())[AppViewModel::class.java].pendingShare)
        activity.pause().stop().destroy()
    }
}
