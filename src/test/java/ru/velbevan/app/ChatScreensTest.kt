package ru.velbevan.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.ChatListScreen
import ru.velbevan.app.ui.ChatScreen

@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun chatListOpensAChatAndTheInputBarSendsAMessage() {
        val bob = model()
        val b = signIn(bob, "+7 900 200-00-01", "Борис")
        val vm = model()
        signIn(vm, "+7 900 200-00-02", "Дарья")
        // Чат с Борисом есть на сервере: Дарья открывает его и выходит обратно в список.
        vm.openChatWith(b.id)
        await("чат создан") { vm.activeChatId != null }
        val chatId = vm.activeChatId!!
        vm.backFromChat()
        rule.setContent {
            val open = vm.activeChatId
            if (open == null) ChatListScreen(vm) else ChatScreen(vm, open)
        }
        rule.onNodeWithText("Борис").performClick()
        rule.waitUntil(5_000) { vm.activeChatId == chatId }

        rule.onNodeWithTag("chat_input").performTextInput("Привет из строки ввода")
        rule.onNodeWithTag("chat_send").performClick()
        rule.waitUntil(5_000) { vm.messages.any { it.id != null && it.text == "Привет из строки ввода" } }
        rule.onNodeWithText("Привет из строки ввода").assertExists()
        val onServer = runBlocking { vm.api.messages(chatId) }
        assertEquals("Привет из строки ввода", onServer.last().text)
        vm.onBackground(); bob.onBackground()
    }
}
