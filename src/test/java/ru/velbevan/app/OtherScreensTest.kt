/*
 * Exercises three screens as single composables against the stub server: the settings privacy
 * page, the poll composer sheet and the contacts screen. Each test signs in a fresh user, renders
 * only the screen under test, and checks the result in the view model and, where it matters, on
 * the server through vm.api. The contacts test fakes the phone book with a Robolectric cursor and
 * a granted READ_CONTACTS permission. It then checks that the section headers are not drawn in
 * C.cell.
 */
package ru.velbevan.app

import android.Manifest
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.other
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.C
import ru.velbevan.app.ui.ContactsScreen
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
        // The click only changes settingsPage, so recomposition must show the privacy page before
        // the next node is looked up.
        rule.waitUntil(5_000) { vm.settingsPage == SettingsPage.Privacy }
        rule.onNodeWithText("Если не заходил 6 месяцев").performScrollTo().performClick()
        // The view model's copy updates first. A fresh me() call then shows the value 6 was stored
        // on the server and not only in the client.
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
        // pollOpen is set before rendering, and sending must set it back to false.
        vm.pollOpen = true
        rule.setContent { PollComposerSheet(vm) }
        // Text fields are found by their set-text action in layout order: the question first, then
        // the two options.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Куда идём?")
        fields[1].performTextInput("В кино")
        fields[2].performTextInput("В парк")
        rule.onNodeWithText("Отправить").performClick()
        // Only a message that already has an id counts, so a poll without one does not end the
        // wait.
        await("опрос отправлен") { vm.messages.any { it.id != null && it.attachment?.kind == "poll" } }
        // The last message in the server's history of the saved chat must be the poll, with its
        // question and its options in input order.
        val sent = runBlocking { vm.api.messages(chatId) }.last().attachment!!
        assertEquals("poll", sent.kind)
        assertEquals("Куда идём?", sent.question)
        assertEquals(listOf("В кино", "В парк"), sent.options)
        assertEquals(false, vm.pollOpen)
        vm.onBackground()
    }

    @Test
    fun phoneBookContactsWhoAreHereAreListedUnderAVisibleHeader() {
        val app = RuntimeEnvironment.getApplication()
        // This account's number matches the first phone book entry written as 8 900 300-00-04. The
        // second entry, ending in 99, matches no account, so exactly one contact is expected.
        other("+79003000004")
        val vm = model()
        signIn(vm, "+7 900 300-00-03", "Зоя")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The fake cursor answers queries on Phone.CONTENT_URI with just the name and number
        // columns.
        shadowOf(app.contentResolver).setCursor(Phone.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER))
            setResults(arrayOf(arrayOf("Боря", "8 900 300-00-04"), arrayOf("Никто", "8 900 300-00-99")))
        })
        rule.setContent { ContactsScreen(vm) }
        await("знакомые") { vm.contacts?.size == 1 }
        // Недавно присоединившиеся грузятся, когда экран получил список: нужны и кадры, и главный поток.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.joinedContacts.size == 1 }
        // The matched contact appears twice: once among the recently joined and once in the list
        // of known contacts.
        rule.onAllNodesWithText("Боря").assertCountEquals(2)
        // The second header ends with the count of matched contacts, which is 1 here.
        for (header in listOf("Недавно присоединились", "Ваши знакомые в СВОЙГРАМ · 1")) {
            val layout = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult returns the header's layout. Its input style holds the colour
            // the text was drawn with, and that colour must differ from C.cell.
            rule.onNodeWithText(header).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            assertNotEquals(header, C.cell, layout.single().layoutInput.style.color)
        }
        vm.onBackground()
    }
}
