/*
 * Drives account settings flows against a signed-in AppViewModel and checks that each action
 * reaches the server through the model's api. Every test builds a fresh model and signs in with
 * its own phone number. It then acts either through SettingsScreen or by calling model methods
 * directly, and waits for the model's observable state to change. Next it cross-checks the
 * server's view with direct api calls. It ends with onBackground.
 */
package ru.velbevan.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SettingsScreen

@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun foldersMoveUpAndDeleteOnTheServer() {
        val vm = model()
        signIn(vm, "+7 900 310-00-01", "Зоя")
        val a = runBlocking { vm.api.createFolder(ChatFolder(title = "Работа")) }
        val b = runBlocking { vm.api.createFolder(ChatFolder(title = "Дом")) }
        vm.settingsPage = SettingsPage.Folders
        rule.setContent { SettingsScreen(vm) }
        await("папки") { vm.folders.size == 2 }
        // The up arrows follow the folder order, so index 1 is the second folder's arrow; pressing
        // it should swap the pair into b before a.
        rule.onAllNodesWithText("↑")[1].performClick()
        // The server order is awaited first; the model's list is then asserted to match it, so
        // both sides agree after the move.
        await("новый порядок") { runBlocking { vm.api.folders() }.map { it.id } == listOf(b.id, a.id) }
        assertEquals(listOf(b.id, a.id), vm.folders.map { it.id })
        rule.onNodeWithText("Работа").performClick()
        // Scrolling first makes the click land on a displayed node in the folder page.
        rule.onNodeWithText("Удалить папку").performScrollTo().performClick()
        await("папка удалена") { vm.folders.map { it.id } == listOf(b.id) }
        assertEquals(listOf(b.id), runBlocking { vm.api.folders() }.map { it.id })
        vm.onBackground()
    }

    @Test
    fun pendingPasswordResetIsCancelled() {
        val vm = model()
        val phone = "+79003100002"
        signIn(vm, phone, "Ира")
        runBlocking { vm.api.setPassword(null, "secret1", null) }
        // An Api whose token provider returns null starts unauthenticated; verify hands it a
        // ticket rather than a session, and resetPassword spends that ticket.
        val other = Api(server.url) { null }
        runBlocking {
            other.requestCode(phone, null)
            val ticket = other.verify(phone, server.code(phone)!!).ticket!!
            other.resetPassword(ticket)
        }
        // The reset must be pending before cancelPasswordReset runs, so the later null check
        // proves the cancel worked rather than that no reset ever existed.
        assertNotNull(runBlocking { vm.api.me() }.passwordResetAt)
        vm.cancelPasswordReset()
        // me в модели обновляется только ответом на отмену: пароль задан мимо модели.
        await("сброс отменён") { vm.me?.hasPassword == true && vm.me?.passwordResetAt == null }
        assertEquals(null, runBlocking { vm.api.me() }.passwordResetAt)
        vm.onBackground()
    }

    @Test
    fun createdChannelOpens() {
        val vm = model()
        signIn(vm, "+7 900 310-00-03", "Лев")
        // The third argument is the channel username; the await accepts any active chat flagged as
        // a channel, and the title assertion then pins it to this one.
        vm.createChannel("Новости", "О главном", "news_sg3")
        await("канал открыт") { vm.activeChatId?.let { vm.chats[it]?.isChannel } == true }
        assertEquals("Новости", vm.chats[vm.activeChatId!!]?.title)
        vm.onBackground()
    }

    @Test
    fun joinedContactsComeFromTheBook() {
        // The friend registers before the model signs in, so a matching account already exists
        // when the contact list is matched.
        val other = Api(server.url) { null }
        val friend = runBlocking {
            other.requestCode("+79003100005", "79003100005@example.org")
            other.verify("+79003100005", server.code("+79003100005")!!).user!!
        }
        val vm = model()
        signIn(vm, "+7 900 310-00-04", "Пётр")
        // Matching goes through the api directly; loadJoinedContacts must then pull the match into
        // vm.joinedContacts.
        runBlocking { vm.api.matchContacts(listOf("+79003100005")) }
        vm.loadJoinedContacts()
        await("присоединившиеся") { vm.joinedContacts.any { it.user.id == friend.id } }
        vm.onBackground()
    }
}
