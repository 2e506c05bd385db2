/*
 * Tests the chat list and folder settings through the full AppRoot UI. account creates extra users
 * through their own Api, start signs in Алла on a chosen tab and settings page and renders
 * AppRoot, and chatWith opens a private chat and reloads the list. A setting changed in the UI is
 * then used on a chat row by swiping or tapping, and the result is confirmed on the server through
 * vm.api.
 */
package ru.velbevan.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.ChatLook
import ru.velbevan.app.ui.SvoiTheme

/** Список чатов и папки: свайп, «+», редактор папок, теги, черновики, имена в группах — из AppRoot. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    @get:Rule val rule = createComposeRule()

    /** Второй аккаунт со своим токеном и @username. */
    private fun account(n: Int, name: String): Pair<User, Api> {
        // For n = 3 the phone is +79005210003 and the username user521003, the name the plus test
        // searches for.
        val phone = "+7900521000$n"
        // The token lives in this local var, read by the Api lambda, so these accounts never
        // change the shared Prefs token.
        var token: String? = null
        val api = Api(server.url) { token }
        val me = runBlocking {
            api.requestCode(phone, "7900521000$n@example.org")
            token = api.verify(phone, server.code(phone)!!).token
            api.updateMe(name, "user52100$n")
        }
        return me to api
    }

    /**
     * Tab and settings page are set before setContent, so the first composition opens on them.
     */
    private fun start(n: Int, tab: MainTab = MainTab.Chats, page: SettingsPage? = null): AppViewModel {
        val vm = model()
        signIn(vm, "+7 900 521-10-0$n", "Алла")
        vm.acceptConsent()
        vm.tab = tab; vm.settingsPage = page
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        return vm
    }

    /** Личный чат с [u], загруженный в модель (список чатов сам его не перечитывает). */
    private fun chatWith(vm: AppViewModel, u: User): Chat = runBlocking { vm.api.openChat(u.id).also { vm.loadChats() } }

    private fun swipeAndTap(row: String, action: String) {
        // Exactly one node must carry the row text, so a banner repeating the name has to be gone
        // before the swipe.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(row).fetchSemanticsNodes().size == 1 }
        // A left swipe shows the action chosen in settings.
        rule.onNodeWithText(row).performTouchInput { swipeLeft() }
        rule.onNodeWithText(action).performClick()
    }

    // Высокий экран: строки настроек не уходят под плавающий таб-бар.
    @Config(qualifiers = "w400dp-h1400dp")
    @Test
    fun swipeChosenInSettingsMutesTheChat() {
        val (f, _) = account(1, "Фёдор")
        val vm = start(1, MainTab.Settings, SettingsPage.Appearance)
        val chat = chatWith(vm, f)
        // Choosing Без звука stores mute in ChatLook.swipe, as asserted next.
        rule.onNodeWithText("Без звука").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("mute", ChatLook.swipe)
        vm.settingsPage = null; vm.tab = MainTab.Chats
        swipeAndTap("Фёдор", "Без звука")
        // The swipe action has to reach the server, where the chat reads muted.
        await("без звука на сервере") { runBlocking { vm.api.chat(chat.id) }.muted }
        vm.onBackground()
    }

    // Высокий экран: строки настроек не уходят под плавающий таб-бар.
    @Config(qualifiers = "w400dp-h1400dp")
    @Test
    fun swipeMarksReadThenUnread() {
        val (f, fApi) = account(2, "Фёдор")
        val vm = start(2, MainTab.Settings, SettingsPage.Appearance)
        val chat = runBlocking { vm.api.openChat(f.id) }
        // Фёдор sends one message, so the chat starts with one unread.
        runBlocking { fApi.send(chat.id, "Привет", "r1") }
        rule.onNodeWithText("Прочитано").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        vm.settingsPage = null; vm.tab = MainTab.Chats
        await("непрочитанное") { vm.chats[chat.id]?.unreadCount == 1 }
        // Баннер о сообщении Фёдора скрывается сам через 4 с.
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Фёдор").fetchSemanticsNodes().size == 1 }
        swipeAndTap("Фёдор", "Прочитано")
        await("прочитан") { runBlocking { vm.api.chat(chat.id) }.unreadCount == 0 }
        // Once the chat is read, the swipe offers Непрочит., which sets markedUnread on both the
        // server and the model.
        swipeAndTap("Фёдор", "Непрочит.")
        await("помечен непрочитанным") { runBlocking { vm.api.chat(chat.id) }.markedUnread && vm.chats[chat.id]!!.markedUnread }
        vm.onBackground()
    }

    @Test
    fun plusPickerFindsByUsernameAndOpensTheChat() {
        val (f, _) = account(3, "Фёдор")
        val vm = start(3)
        // «+» — правая из верхних кнопок без текста.
        val top = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { SemanticsProperties.Text !in it.config }
        val plus = top.filter { it.boundsInRoot.top == top.minOf { n -> n.boundsInRoot.top } }.maxBy { it.boundsInRoot.right }
        // Matching by semantics id clicks exactly the chosen node.
        rule.onNode(SemanticsMatcher("«+»") { it.id == plus.id }).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("@user521003")
        // The compose clock is moved 400 ms before the search results are awaited.
        rule.mainClock.advanceTimeBy(400)
        await("найден") { vm.searchUsers.any { it.id == f.id } }
        rule.onNodeWithText("Фёдор").performClick()
        rule.onNodeWithText("Написать").performClick()
        await("чат открыт") { vm.activeChatId?.let { vm.chats[it]?.peer?.id } == f.id }
        vm.onBackground()
    }

    // Высокий экран: строки настроек не уходят под плавающий таб-бар.
    @Config(qualifiers = "w400dp-h1400dp")
    @Test
    fun folderEditorIncludesAndExcludesChats() {
        val (f, _) = account(4, "Фёдор")
        val (g, _) = account(5, "Гриша")
        val vm = start(4, MainTab.Settings, SettingsPage.Folders)
        val cf = chatWith(vm, f)
        val cg = chatWith(vm, g)
        rule.onNodeWithText("Создать папку").performClick()
        // The first text field is the folder title.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Друзья")
        rule.onNodeWithText("Добавить чаты").performScrollTo().performClick()
        rule.onNodeWithText("Фёдор").performClick()
        // Each picker is closed before the next section is opened.
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Исключить чаты").performScrollTo().performClick()
        rule.onNodeWithText("Гриша").performClick()
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Готово").performClick()
        await("папка сохранена") { vm.editingFolder == null && vm.folders.size == 1 }
        val saved = runBlocking { vm.api.folders() }.single()
        // The saved folder includes only Фёдор's chat and excludes only Гриша's.
        assertEquals(listOf(cf.id) to listOf(cg.id), saved.include to saved.exclude)
        vm.onBackground()
    }

    // Высокий экран: строки настроек не уходят под плавающий таб-бар.
    @Config(qualifiers = "w400dp-h1400dp")
    @Test
    fun folderTagsSwitchShowsTheFolderOnTheRow() {
        val (f, _) = account(6, "Фёдор")
        val vm = start(6, MainTab.Settings, SettingsPage.Folders)
        val chat = chatWith(vm, f)
        // The folder is created through the API and reloaded, so only the tags switch is driven
        // through the UI.
        runBlocking { vm.api.createFolder(ChatFolder(title = "Работа", emoji = "💼", include = listOf(chat.id))); vm.loadFolders() }
        rule.onNodeWithText("Теги папок").performScrollTo().performClick()
        assertTrue(AppSettings.folderTags)
        vm.settingsPage = null; vm.tab = MainTab.Chats
        // With tags on, the title Работа appears once, on Фёдор's row.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Работа").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Фёдор").assertExists()
        vm.onBackground()
    }

    @Test
    fun dataPageDeletesAllDrafts() {
        val (f, _) = account(7, "Фёдор")
        val vm = start(7, MainTab.Settings, SettingsPage.Data)
        val chat = chatWith(vm, f)
        vm.saveDraft(chat.id, "недописанное")
        // The draft must exist both on the server and in the model before everything is deleted.
        await("черновик на сервере") { runBlocking { vm.api.chat(chat.id) }.draft?.text == "недописанное" && vm.chats[chat.id]?.draft != null }
        rule.onNodeWithText("Удалить все черновики").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        await("черновиков нет") { runBlocking { vm.api.chat(chat.id) }.draft == null && vm.chats[chat.id]?.draft == null }
        vm.onBackground()
    }

    @Test
    fun groupRowNamesTheSenderWhoIsNoContact() {
        val (f, fApi) = account(8, "Фёдор")
        val vm = model()
        signIn(vm, "+7 900 521-10-08", "Алла")
        val group = runBlocking { vm.api.createGroup("Дача", listOf(f.id)) }
        // Фёдор posts before the UI is built, and the row must read name, colon, text because he
        // is no contact of Алла.
        runBlocking { fApi.send(group.id, "Привет всем", "g1") }
        vm.acceptConsent()
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Фёдор: Привет всем").fetchSemanticsNodes().isNotEmpty() }
        vm.onBackground()
    }
}
