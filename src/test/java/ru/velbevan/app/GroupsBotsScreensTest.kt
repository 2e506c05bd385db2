/*
 * Screen tests for groups, channels, forums and bots, all driven through AppRoot on a real model.
 * user signs in the account under test, and other gives a second account's api and user.
 * groupProfile creates a group and leaves its profile page on screen. Clipboard contents are read
 * with clip, and bot commands are set over plain HTTP on server.url, the way a bot would set them.
 */
package ru.velbevan.app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.other
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.StubSession.user
import ru.velbevan.app.ui.SvoiTheme
import java.net.URL
import java.net.URLEncoder

/** Группы, каналы и боты через экраны приложения (AppRoot на настоящей модели). */
@RunWith(RobolectricTestRunner::class)
class GroupsBotsScreensTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Я — владелец группы с [peer]; открыт профиль группы на экране. */
    private fun groupProfile(vm: AppViewModel, peer: User?): Int {
        val c = runBlocking { vm.api.createGroup("Клуб", listOfNotNull(peer?.id)) }
        vm.chats[c.id] = c
        vm.openChat(c.id)
        await("группа открыта") { vm.activeChatId == c.id && vm.chats[c.id] != null }
        vm.openPeerProfile()
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        await("участники") { vm.members[c.id]?.size == listOfNotNull(peer).size + 1 }
        return c.id
    }

    /**
     * Text of the first item of the primary clip, or null when the clipboard is empty.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun channelIsCreatedInTheNewChannelDialog() {
        val vm = user("+7 900 319-00-01", "Лев")
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        // Finds the button by its position among clickable nodes, so any change to the header's
        // order breaks this line.
        rule.onAllNodes(hasClickAction())[1].performClick() // «+» в шапке чатов
        rule.onNodeWithText("📢 Новый канал").performClick()
        // Text fields in dialog order: the name first, then the description.
        val f = rule.onAllNodes(hasSetTextAction())
        f[0].performTextInput("Новости")
        f[1].performTextInput("О главном")
        rule.onNodeWithText("Создать").performClick()
        await("канал открыт") { vm.activeChatId?.let { vm.chats[it]?.isChannel } == true }
        assertEquals("О главном", runBlocking { vm.api.chat(vm.activeChatId!!) }.about)
        vm.onBackground()
    }

    @Test
    fun groupInfoIsEditedOnItsPage() {
        val vm = user("+7 900 319-00-02", "Зина")
        val id = groupProfile(vm, null)
        rule.onNodeWithText("Изменить").performClick()
        val f = rule.onAllNodes(hasSetTextAction())
        // Replacement rather than input, because the title field is already filled with the
        // current name.
        f[0].performTextReplacement("Клуб книг")
        f[1].performTextInput("По средам")
        rule.onNodeWithText("Готово").performClick()
        await("группа изменена") { vm.chats[id]?.title == "Клуб книг" }
        assertEquals("По средам", runBlocking { vm.api.chat(id) }.about)
        vm.onBackground()
    }

    @Test
    fun bannedMemberIsListedAndUnbanned() {
        val (_, bob) = other("+79003190003")
        val vm = user("+7 900 319-00-04", "Оля")
        val id = groupProfile(vm, bob)
        rule.onNodeWithText(bob.name).performScrollTo().performClick()
        rule.onNodeWithText("Заблокировать").performClick()
        // The ban list is polled from the server until it holds exactly the peer.
        await("заблокирован") { runBlocking { vm.api.bans(id) }.map { it.user.id } == listOf(bob.id) }
        rule.onNodeWithText("Заблокированные").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(bob.name).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Разблокировать").performClick()
        await("разблокирован") { runBlocking { vm.api.bans(id) }.isEmpty() }
        vm.onBackground()
    }

    @Test
    fun liveInviteLinkOffersCopy() {
        val vm = user("+7 900 319-00-05", "Нина")
        val id = groupProfile(vm, null)
        val link = runBlocking { vm.api.createInviteLink(id, "Друзья", null, 0, false) }
        rule.onNodeWithText("Ссылки-приглашения").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Друзья").fetchSemanticsNodes().isNotEmpty() }
        // None of the listed links may be marked as not working.
        assertTrue(rule.onAllNodesWithText("не действует", substring = true).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Копировать").performClick()
        // The copied text must equal the invite URL the model builds from the link's token.
        assertEquals(vm.inviteUrl(link.token), clip())
        vm.onBackground()
    }

    @Test
    fun joinRequestIsApproved() {
        val (bobApi, bob) = other("+79003190006")
        val vm = user("+7 900 319-00-07", "Рая")
        val id = runBlocking { vm.api.createGroup("Клуб", emptyList()).id }
        val link = runBlocking { vm.api.groupSettings(id, mapOf("join_approval" to true)); vm.api.createInviteLink(id, "", null, 0, true) }
        runBlocking { bobApi.joinInvite(link.token) }
        vm.openChat(id)
        // Список чатов, загружаемый после входа, может прийти позже и принести группу ещё без заявки: перечитываем.
        await("заявка видна") { vm.chats[id]?.joinRequests == 1 || false.also { vm.chats[id] = runBlocking { vm.api.chat(id) } } }
        vm.openPeerProfile()
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        rule.onNodeWithText("Заявки на вступление").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Принять").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Принять").performClick()
        await("принят") { runBlocking { vm.api.members(id) }.any { it.user.id == bob.id } }
        vm.onBackground()
    }

    @Test
    fun ownershipIsTransferredWithThePassword() {
        val (_, bob) = other("+79003190008")
        val vm = user("+7 900 319-00-09", "Ада")
        runBlocking { vm.api.setPassword(null, "secret1", null) }
        val id = groupProfile(vm, bob)
        // The button text is taken from resources so the exact same label can be found in the
        // dialog. filterToOne keeps only clickable nodes inside the dialog.
        val transfer = app.getString(R.string.member_transfer)
        rule.onNodeWithText("Передать права владельца").performScrollTo().performClick()
        val inDialog = hasClickAction() and hasAnyAncestor(isDialog())
        rule.onAllNodesWithText(bob.name).filterToOne(inDialog).performClick()
        // The transfer button is pressed twice: once after picking the new owner, which asks for
        // the password, and once more after the password is typed.
        rule.onAllNodesWithText(transfer).filterToOne(inDialog).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("secret1")
        rule.onAllNodesWithText(transfer).filterToOne(inDialog).performClick()
        // Success is read from the server: the peer's role in the member list must become "owner".
        await("владелец сменился") { runBlocking { vm.api.members(id) }.first { it.user.id == bob.id }.role == "owner" }
        vm.onBackground()
    }

    @Test
    fun botIsCreatedAndItsTokenCopied() {
        val vm = user("+7 900 319-00-10", "Ким")
        vm.tab = MainTab.Settings
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        rule.onNodeWithText("Мои боты").performScrollTo().performSemanticsAction(SemanticsActions.OnClick) // панель вкладок перекрывает низ
        rule.onNodeWithText("Создать бота").performClick()
        val f = rule.onAllNodes(hasSetTextAction())
        f[0].performTextInput("Погода")
        f[1].performTextInput("pogoda319_bot")
        rule.onNodeWithText("Создать").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Токен «Погода»").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Копировать").performClick()
        val bot = runBlocking { vm.api.myBots() }.single()
        assertEquals("pogoda319_bot", bot.bot.username)
        // The copied token must start with the bot's id followed by a colon.
        assertTrue(clip()!!.startsWith("${bot.bot.id}:"))
        vm.onBackground()
    }

    @Test
    fun botCommandsAreSuggestedAndSent() {
        val vm = user("+7 900 319-00-11", "Яна")
        val bot = runBlocking { vm.api.createBot("Эхо", "echo319_bot") }
        // The command list is sent as URL-encoded JSON in the query string of setMyCommands. A
        // reply containing "ok":true counts as accepted.
        val cmds = URLEncoder.encode("""[{"command":"start","description":"Начать"},{"command":"help","description":"Справка"}]""", "UTF-8")
        assertTrue(URL("${server.url}/bot${bot.token}/setMyCommands?commands=$cmds").readText().contains("\"ok\":true"))
        vm.openChatWith(bot.bot.id)
        // The chat must receive both commands before typing starts, or no suggestion appears.
        await("чат с ботом") { vm.activeChatId?.let { vm.chats[it]?.botCommands?.size } == 2 }
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        rule.onNode(hasSetTextAction()).performTextInput("/h")
        // Tapping the suggestion by its description sends the command itself, "/help".
        rule.onNodeWithText("Справка").performClick()
        await("команда отправлена") { vm.messages.any { it.id != null && it.text == "/help" } }
        // Команды, заданные позже, доходят до открытого чата.
        val more = URLEncoder.encode("""[{"command":"weather","description":"Погода"}]""", "UTF-8")
        assertTrue(URL("${server.url}/bot${bot.token}/setMyCommands?commands=$more").readText().contains("\"ok\":true"))
        // The new list replaces the old one, so only "weather" is left.
        await("новые команды") { vm.activeChatId?.let { vm.chats[it]?.botCommands?.map { c -> c.command } } == listOf("weather") }
        rule.onNode(hasSetTextAction()).performTextInput("/w")
        rule.onNodeWithText("Погода").assertExists()
        vm.onBackground()
    }

    @Test
    fun forumListsTheGeneralTopicFirstAndItsMessages() {
        val vm = user("+7 900 319-00-21", "Олег")
        val (bob, b) = other("+79003190022")
        var flood = 0
        val c = runBlocking {
            vm.api.createGroup("Форум", listOf(b.id)).also {
                vm.api.groupSettings(it.id, mapOf("forum" to true))
                vm.api.createTopic(it.id, "Новости", "📌"); flood = vm.api.createTopic(it.id, "Флуд", "🎉").id
            }
        }
        // The chat is read back from the server after the forum setting, so the model sees it as a
        // forum with topics.
        vm.chats[c.id] = runBlocking { vm.api.chat(c.id) }
        vm.openChat(c.id)
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        // The general topic has id 0 and must come first in the list.
        await("темы") { vm.topicsOf[c.id]?.firstOrNull()?.id == 0 }
        // The header counts two topics and two members, as the assertion expects.
        rule.onNodeWithText("2 тем · 2 участн.").assertExists()
        rule.onNodeWithText("💬 Общее").performClick()
        await("общая тема") { vm.topicSel(c.id) == 0 }
        vm.sendText(c.id, "Всем привет")
        await("в общей теме") { vm.messages.any { it.id != null && it.text == "Всем привет" } }
        assertTrue(runBlocking { vm.api.messages(c.id, topicId = 0) }.any { it.text == "Всем привет" })
        // Сообщение другой темы, пришедшее вживую, в открытую тему не попадает.
        runBlocking { bob.send(c.id, "Гол!", "g1", topicId = flood); bob.send(c.id, "И тут привет", "g2") }
        await("живое сообщение общей темы") { vm.messages.any { it.text == "И тут привет" } }
        assertTrue(vm.messages.none { it.text == "Гол!" })
        vm.onBackground()
    }
}
