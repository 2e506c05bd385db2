/*
 * Starts MainActivity cold with a VIEW intent for a person link whose username has no account. It
 * then waits for the toast that reports nobody was found. An account is signed in before launch,
 * so the activity starts with a session.
 */
package ru.velbevan.app

import android.content.Intent
import android.net.Uri
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.user

/**
 * Ссылка, запустившая приложение. Отдельный класс: фабрика моделей androidx запоминает приложение
 * первого теста процесса, так что вторая активность в том же процессе получила бы чужие настройки.
 */
@RunWith(RobolectricTestRunner::class)
class ColdStartLinkTest {
    /** Ссылка на несуществующего человека, запустившая приложение, сообщает об этом. */
    @Test
    fun aBadPersonLinkAtAColdStartSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        // The test WorkManager is set up before the activity is built, since WorkManager has no
        // default setup under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        user("+7 900 171-00-03", "Гоша").onBackground()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/u/nobody_171")).setClass(app, MainActivity::class.java)
        // setup() takes the activity through create, start and resume, delivering the link intent
        // at launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        await("сообщение") { ShadowToast.getTextOfLatestToast() == "Никого с таким именем" }
        // The activity is torn down in lifecycle order once the toast has been seen.
        activity.pause().stop().destroy()
    }
}
