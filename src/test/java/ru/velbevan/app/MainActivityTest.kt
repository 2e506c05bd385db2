package ru.velbevan.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The start as a user meets it: sign-in screen, then the chat list, then a push's chat_id opens the chat. */
    @Test
    fun startsAtSignInThenListsChatsAndAChatIdIntentOpensTheChat() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric keeps the app's preferences from one test to the next: start with none.
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val bob = model()
        val b = signIn(bob, "+7 900 400-00-01", "Борис")
        bob.onBackground()
        Prefs(app).token = null  // this device has no account yet

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shows("Вход")
        val vm = ViewModelProvider(activity.get())[AppViewModel::class.java]
        signIn(vm, "+7 900 400-00-02", "Вера")
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
        vm.openChatWith(b.id)
        await("чат создан") { vm.activeChatId != null }
        val chatId = vm.activeChatId!!
        vm.backFromChat()
        shows("Борис")

        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("chat_id", chatId.toString()))
        await("чат открыт") { vm.activeChatId == chatId }
        rule.waitUntil(15_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag("chat_input")).fetchSemanticsNodes().isNotEmpty() }
        activity.pause().stop().destroy()
    }
}
