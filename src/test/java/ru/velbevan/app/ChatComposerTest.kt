/*
 * Tests the chat composer against the stub server with two accounts in one process. pair signs in
 * Борис, clears the stored token, signs in Дарья, opens their private chat and backgrounds Борис's
 * model. Each test renders only the composable it needs, GifPanel or ChatScreen, finds controls by
 * content description, test tag or text, and awaits the result in the model and, in places, on the
 * server.
 */
package ru.velbevan.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.ChatScreen
import ru.velbevan.app.ui.GifPanel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatComposerTest {
    @get:Rule val rule = createComposeRule()

    /** Двое в личном чате; модель второго открыта на этом чате. */
    private fun pair(n: Int): Pair<AppViewModel, User> {
        val bob = model()
        // n goes into the phone number, so n = 2 gives +7 900 312-00-01 and each test has its own
        // accounts.
        val b = signIn(bob, "+7 900 31$n-00-01", "Борис")
        // The shared token is cleared before the second sign-in, so Дарья gets her own session.
        Prefs(RuntimeEnvironment.getApplication()).token = null
        val vm = model()
        signIn(vm, "+7 900 31$n-00-02", "Дарья")
        vm.openChatWith(b.id)
        await("чат открыт") { vm.activeChatId != null }
        bob.onBackground()
        return vm to b
    }

    @Test
    fun gifTabUploadsSendsAndRemovesASavedGif() {
        val (vm, _) = pair(1)
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "a.gif")
        // The bytes are written to a.gif in the cache and uploaded as a saved GIF.
        f.writeBytes(java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"))
        vm.uploadGif(Uri.fromFile(f))
        await("GIF сохранён") { vm.savedGifs.isNotEmpty() }
        rule.setContent { GifPanel(vm) }
        // A tap sends the saved GIF; the await needs a message with a non-null id and a gif
        // attachment.
        rule.onNodeWithContentDescription("GIF").performClick()
        await("GIF отправлен") { vm.messages.any { it.id != null && it.attachment?.gif == true } }
        // A long press opens the item's menu, which offers Удалить.
        rule.onNodeWithContentDescription("GIF").performTouchInput { longClick() }
        rule.onNodeWithText("Удалить").performClick()
        await("GIF удалён") { vm.savedGifs.isEmpty() }
        vm.onBackground()
    }

    @Test
    fun sendLaterFromTheSendMenuThenSendNowFromTheScheduledList() {
        val (vm, _) = pair(2)
        val chatId = vm.activeChatId!!
        rule.setContent { ChatScreen(vm, chatId) }
        rule.onNodeWithTag("chat_input").performTextInput("Позже")
        // A long press on send opens the send menu instead of sending.
        rule.onNodeWithTag("chat_send").performTouchInput { longClick() }
        rule.onNodeWithText("Отправить позже").performClick()
        rule.onNodeWithText("Запланировать").performClick()
        await("запланировано") { vm.chats[chatId]?.scheduledCount == 1 }
        // The banner text includes the scheduled count, 1 here.
        rule.onNodeWithText("🕓 Отложенные сообщения: 1").performClick()
        await("список загружен") { vm.scheduledList?.size == 1 }
        rule.onNodeWithText("Отправить сейчас").performClick()
        // Sending now delivers the message and brings scheduledCount back to 0.
        await("отправлено") { vm.messages.any { it.id != null && it.text == "Позже" } && vm.chats[chatId]?.scheduledCount == 0 }
        vm.onBackground()
    }

    @Test
    fun atButtonJumpsToAnUnreadMention() {
        val bob = model()
        val b = signIn(bob, "+7 900 313-00-01", "Борис")
        // Both models share one Prefs, so the token is swapped by hand around each account's
        // requests.
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val bobToken = prefs.token
        prefs.token = null
        val vm = model()
        signIn(vm, "+7 900 313-00-02", "Дарья")
        // Ответ Бориса на сообщение Дарьи в группе — упоминание для неё.
        val g = runBlocking { vm.api.createGroup("Упоминания", listOf(b.id)) }
        val mine = runBlocking { vm.api.send(g.id, "Вопрос", "m1") }
        vm.onBackground()
        // Токен в общих настройках: Борис отвечает со своим.
        val dashaToken = prefs.token
        prefs.token = bobToken
        // replyToId points at Дарья's message, which makes the reply a mention for her.
        val reply = runBlocking { bob.api.send(g.id, "Ответ", "m2", replyToId = mine.id) }
        prefs.token = dashaToken
        // The condition is always true after a 300 ms sleep, which only gives realtime events time
        // to arrive.
        await("события дошли") { Thread.sleep(300); true }
        // The chat is fetched again from the server, so unreadMentions reflects the reply.
        vm.chats[g.id] = runBlocking { vm.api.chat(g.id) }
        assertEquals(1, vm.chats[g.id]!!.unreadMentions)
        vm.openChat(g.id)
        // Opening the chat queues the unread mention ids, which here is only the reply.
        await("упоминания запомнены") { vm.mentionQueue == listOf(reply.id) }
        rule.setContent { ChatScreen(vm, g.id) }
        rule.onNodeWithTag("mention_jump").performClick()
        // The jump highlights the reply and empties the queue.
        await("переход с подсветкой") { vm.highlightId == reply.id && vm.mentionQueue.isEmpty() }
        vm.onBackground(); bob.onBackground()
    }

    @Test
    fun sendMenuSendsWithAnEffect() {
        val (vm, _) = pair(4)
        val chatId = vm.activeChatId!!
        rule.setContent { ChatScreen(vm, chatId) }
        rule.onNodeWithTag("chat_input").performTextInput("Ура")
        rule.onNodeWithTag("chat_send").performTouchInput { longClick() }
        // The confetti item sends at once with its effect, checked both in the model and on the
        // server's last message.
        rule.onNodeWithTag("effect_confetti").performClick()
        await("отправлено с эффектом") { vm.messages.any { it.id != null && it.text == "Ура" && it.effect == "confetti" } }
        assertEquals("confetti", runBlocking { vm.api.messages(chatId) }.last().effect)
        vm.onBackground()
    }
}
