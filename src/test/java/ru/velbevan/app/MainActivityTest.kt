/*
 * Drives MainActivity end to end against the shared stub server. One view model signs up a second
 * user and goes to the background, and the device token is then cleared. The activity's own
 * AppViewModel is taken through sign-in, consent and a new direct chat, then back to the chat
 * list. Finally a new intent with the chat id as a string extra must reopen that chat, which
 * covers how the activity hands such extras to its view model.
 */
package ru.velbevan.app

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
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
class MainActivityTest {
    /** The start as a user meets it: sign-in screen, then the chat list, then a push's chat_id opens the chat. */
    @Test
    fun startsAtSignInThenListsChatsAndAChatIdIntentOpensTheChat() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric keeps the app's preferences from one test to the next: start with none.
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        // Test WorkManager is set up before any model or activity exists, so any code that reaches
        // WorkManager finds an initialised instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val bob = model()
        val b = signIn(bob, "+7 900 400-00-01", "Борис")
        bob.onBackground()
        Prefs(app).token = null  // this device has no account yet

        // What AppRoot shows follows the activity's view model: its screen, tab and open chat.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // ViewModelProvider on the same activity returns the instance the activity itself created,
        // so every state change made here is what AppRoot renders.
        val vm = ViewModelProvider(activity.get())[AppViewModel::class.java]
        await("экран входа") { vm.screen == Screen.Auth }
        signIn(vm, "+7 900 400-00-02", "Вера")
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
        vm.openChatWith(b.id)
        await("чат создан") { vm.activeChatId != null }
        // The id is kept so that the intent sent later can point back at this chat.
        val chatId = vm.activeChatId!!
        vm.backFromChat()
        await("список чатов") { vm.screen == Screen.Main && vm.tab == MainTab.Chats && vm.activeChatId == null }
        // single() also checks that opening the chat created exactly one chat for this account.
        assertEquals("Борис", vm.chatTitle(vm.sortedChats().single()))

        // The id is sent as text rather than an Int. newIntent delivers it to the running activity
        // instead of launching a new one.
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("chat_id", chatId.toString()))
        await("чат открыт") { vm.activeChatId == chatId }
        // The activity is torn down in lifecycle order so that it is released before the next
        // test.
        activity.pause().stop().destroy()
    }
}
