/*
 * Robolectric tests of AppViewModel against StubSession. They cover sign-in and a wrong code,
 * realtime delivery between two models, calls, raw event handling, account switching and chat
 * ordering. Tests that need two devices sign the first model in, wait for its realtime channel,
 * then clear the saved token so the second model starts signed out. Any global AppSettings changed
 * during a test are switched back before it ends.
 */
package ru.velbevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * This is a getter, so every access builds a Prefs over the shared application and sees the
     * latest token.
     */
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun signInWithTheLoggedCodeReachesMain() {
        val vm = model()
        val me = signIn(vm, "+7 900 100-00-01", "Анна")
        assertEquals("Анна", me.name)
        assertNotNull(prefs.token)
        assertEquals(listOf(me.id), vm.accounts.map { it.id })
        vm.onBackground()
        // Сохранённый токен сразу ведёт на главный экран.
        val again = model()
        await("вход по токену") { again.screen == Screen.Main }
        assertEquals(me.id, again.me?.id)
        again.onBackground()
    }

    @Test
    fun wrongCodeShowsTheErrorAndStaysOnTheCodeStep() {
        val vm = model()
        await("экран входа") { vm.screen == Screen.Auth }
        vm.submitPhone("+7 900 100-00-02")
        await("шаг почты") { vm.authStep == AuthStep.Email }
        vm.submitEmail("b@example.org")
        await("шаг кода") { vm.authStep == AuthStep.Code && !vm.busy }
        // A resend countdown must already be running on reaching the code step.
        assertTrue(vm.resendIn > 0)
        // Uses 000000 unless that is the real code, and 111111 otherwise, so the code is always
        // wrong. server.code is looked up by the phone's digits-only form.
        vm.verify("000000".takeIf { it != server.code("+79001000002") } ?: "111111")
        await("ошибка") { vm.error != null && !vm.busy }
        assertEquals("Неверный код", vm.error)
        assertEquals(Screen.Auth, vm.screen)
        // A failed verify must not store a token.
        assertNull(prefs.token)
    }

    @Test
    fun messageSentByOneModelArrivesInAnothersStateThroughTheChannel() {
        val bob = model()
        val b = signIn(bob, "+7 900 100-00-03", "Борис")
        await("канал Бориса") { bob.rtOnline }
        // Второе устройство начинает без входа; сокет Бориса остаётся за ним.
        prefs.token = null
        val alice = model()
        val a = signIn(alice, "+7 900 100-00-04", "Алиса")
        alice.openChatWith(b.id)
        await("чат открыт") { alice.activeChatId != null }
        val chatId = alice.activeChatId!!
        // Dice messages are used because both sides can recognise them by attachment.isDice.
        alice.sendDice("🎲")
        await("сообщение у Бориса") { bob.chats[chatId]?.lastMessage?.attachment?.isDice == true }
        val got = bob.chats[chatId]!!
        assertEquals(a.id, got.lastMessage!!.senderId)
        // bob never opened this chat, so the message counts as unread and raises a banner.
        assertEquals(1, got.unreadCount)
        assertEquals(chatId, bob.banner?.chatId)
        assertEquals("Алиса", bob.banner?.title)
        // У отправителя сообщение из ожидающего стало настоящим.
        await("своё сообщение") { alice.messages.any { it.id != null && !it.pending && it.attachment?.isDice == true } }
        // «В приложении»: окно без текста сообщения, затем без окна.
        AppSettings.load(RuntimeEnvironment.getApplication())
        // With preview off, the banner still appears but shows «Новое сообщение» instead of the
        // message text.
        AppSettings.setInApp(preview = false)
        alice.sendDice("🎯")
        await("второе сообщение") { bob.chats[chatId]?.unreadCount == 2 }
        assertEquals("Новое сообщение", bob.banner?.text)
        AppSettings.setInApp(popup = false)
        // The banner is cleared by hand, so the assertion after the third message sees only a
        // newly raised banner.
        bob.banner = null
        alice.sendDice("🏀")
        await("третье сообщение") { bob.chats[chatId]?.unreadCount == 3 }
        assertNull(bob.banner)
        // AppSettings outlives the test, so preview and popup are switched back on.
        AppSettings.setInApp(preview = true, popup = true)
        alice.onBackground(); bob.onBackground()
    }

    @Test
    fun callRingsThePeerAndHangingUpEndsItForBoth() {
        val bob = model()
        val b = signIn(bob, "+7 900 100-00-07", "Денис")
        await("канал Дениса") { bob.rtOnline }
        prefs.token = null
        val alice = model()
        signIn(alice, "+7 900 100-00-08", "Ева")
        alice.openChatWith(b.id)
        await("чат открыт") { alice.activeChatId != null }
        alice.startCall(alice.activeChatId!!)
        // The caller joins at once, while the callee only rings, so bob.callJoined stays false.
        await("звонок у обоих") { bob.call != null && alice.callJoined }
        assertFalse(bob.callJoined)
        assertEquals("Ева", bob.callTitle(bob.call!!))
        alice.hangupCall()
        await("звонок окончен") { bob.callEndText != null && alice.callEndText != null }
        // Hanging up before the callee joins must end the call for both sides, and the callee sees
        // it as missed.
        assertEquals("Пропущенный звонок", bob.callEndText)
        alice.onBackground(); bob.onBackground()
    }

    @Test
    fun eventsApplyToTheOpenChat() {
        val vm = model()
        val me = signIn(vm, "+7 900 100-00-09", "Жанна")
        vm.openSaved()
        await("избранное") { vm.activeChatId != null }
        val id = vm.activeChatId!!
        // Feeds events straight into handleEvent, bypassing the socket, and blocks until each one
        // is applied.
        fun ev(s: String) = kotlinx.coroutines.runBlocking { vm.handleEvent(appJson.parseToJsonElement(s) as kotlinx.serialization.json.JsonObject) }
        ev("""{"type":"message.new","chat_id":$id,"message":{"id":900,"chat_id":$id,"sender_id":${me.id},"text":"a","created_at":"2026-01-01T00:00:00Z"}}""")
        ev("""{"type":"message.new","chat_id":$id,"message":{"id":901,"chat_id":$id,"sender_id":${me.id},"text":"b","created_at":"2026-01-01T00:00:01Z"}}""")
        assertEquals(listOf(900, 901), vm.messages.mapNotNull { it.id }.takeLast(2))
        // An update replaces the text of message 900 in place.
        ev("""{"type":"message.update","chat_id":$id,"message":{"id":900,"chat_id":$id,"sender_id":${me.id},"text":"a2","created_at":"2026-01-01T00:00:00Z","edited_at":"x"}}""")
        assertEquals("a2", vm.messages.first { it.id == 900 }.text)
        ev("""{"type":"message.delete","chat_id":$id,"ids":[900]}""")
        assertTrue(vm.messages.none { it.id == 900 })
        // user_id me.id + 1 is a different id, so the typing and read events come from someone
        // other than the user.
        ev("""{"type":"typing","chat_id":$id,"user_id":${me.id + 1},"typing":true}""")
        assertEquals(true, vm.typing[id])
        // typing false removes the chat's entry rather than storing false.
        ev("""{"type":"typing","chat_id":$id,"user_id":${me.id + 1},"typing":false}""")
        assertNull(vm.typing[id])
        ev("""{"type":"read","chat_id":$id,"user_id":${me.id + 1},"message_id":901}""")
        assertEquals(901, vm.chats[id]!!.peerLastRead)
        // Removing the open chat also closes it and drops it from chats.
        ev("""{"type":"chat.remove","chat_id":$id}""")
        assertNull(vm.activeChatId)
        assertFalse(id in vm.chats)
        vm.onBackground()
    }

    @Test
    fun switchingAccountsSwapsTokenMeAndChats() {
        val vm = model()
        val x = signIn(vm, "+7 900 100-00-05", "Вера")
        val xToken = prefs.token
        vm.openSaved()
        await("избранное") { vm.activeChatId != null }
        val saved = vm.activeChatId!!
        // addAccount returns to sign-in with no token and no chats, while the first account stays
        // listed for switching back.
        vm.addAccount()
        assertEquals(Screen.Auth, vm.screen)
        assertNull(prefs.token)
        assertTrue(vm.chats.isEmpty())
        val y = signIn(vm, "+7 900 100-00-06", "Глеб")
        // The newest account is listed first.
        assertEquals(listOf(y.id, x.id), vm.accounts.map { it.id })
        await("чаты Глеба") { !vm.busy }
        assertFalse(saved in vm.chats)
        vm.switchAccount(vm.accounts.first { it.id == x.id })
        // Switching must restore the first account's token, profile and Saved chat.
        await("аккаунт Веры") { vm.screen == Screen.Main && vm.me?.id == x.id && saved in vm.chats }
        assertEquals(xToken, prefs.token)
        // Выход возвращает в оставшийся аккаунт.
        vm.logout()
        // Logout drops only the current account and signs into the one that remains.
        await("аккаунт Глеба") { vm.me?.id == y.id && vm.screen == Screen.Main }
        assertEquals(listOf(y.id), vm.accounts.map { it.id })
        vm.onBackground()
    }

    @Test
    fun chatsArePinnedFirstThenNewest() {
        val vm = model()
        listOf(
            Chat(1, updatedAt = "2026-01-02"), Chat(2, updatedAt = "2026-01-03"),
            Chat(3, pinned = true, pinnedAt = "2026-01-01"), Chat(4, pinned = true, pinnedAt = "2026-01-05"), Chat(5, updatedAt = "2026-01-03"),
        ).forEach { vm.chats[it.id] = it }
        // Pinned chats come first, newest pinnedAt first (4 before 3), then the rest by updatedAt
        // descending. Chats 5 and 2 share a date, yet 5 must come first, so this test also fixes
        // how that tie breaks.
        assertEquals(listOf(4, 3, 5, 2, 1), vm.sortedChats().map { it.id })
    }
}
