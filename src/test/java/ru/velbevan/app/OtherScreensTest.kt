package ru.velbevan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import ru.velbevan.app.ui.PollComposerSheet
import ru.velbevan.app.ui.SettingsScreen

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun settingsOpensPrivacyAndTheChosenSelfDestructReachesTheServer() {
        val vm = model()
        signIn(vm, "+7 900 300-00-01", "Ева")
        rule.setContent { SettingsScreen(vm) }
        rule.onNodeWithText("Конфиденциальность").performScrollTo().performClick()
        rule.waitUntil(5_000) { vm.settingsPage == SettingsPage.Privacy }
        rule.onNodeWithText("Если не заходил 6 месяцев").performScrollTo().performClick()
        await("срок на сервере") { vm.me?.deleteAfterMonths == 6 }
        assertEquals(6, runBlocking { vm.api.me() }.deleteAfterMonths)
        vm.onBackground()
    }

    @Test
    fun pollComposedInTheSheetArrivesAsAPollMessage() {
        val vm = model()
        signIn(vm, "+7 900 300-00-02", "Жанна")
        vm.openSaved()
        await("избранное") { vm.activeChatId != null }
        val chatId = vm.activeChatId!!
        vm.pollOpen = true
        rule.setContent { PollComposerSheet(vm) }
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Куда идём?")
        fields[1].performTextInput("В кино")
        fields[2].performTextInput("В парк")
        rule.onNodeWithText("Отправить").performClick()
        await("опрос в чате") { vm.messages.any { it.id != null && it.attachment?.kind == "poll" } }
        val sent = runBlocking { vm.api.messages(chatId) }.last().attachment!!
        assertEquals("poll", sent.kind)
        assertEquals("Куда идём?", sent.question)
        assertEquals(listOf("В кино", "В парк"), sent.options)
        assertEquals(false, vm.pollOpen)
        vm.onBackground()
    }
}
