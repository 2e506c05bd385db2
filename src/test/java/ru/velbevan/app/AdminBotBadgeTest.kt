/*
 * Robolectric UI tests of group administration, bot menu buttons, notification badges, per-chat
 * sounds and the power-saving page, run against StubSession's server. Each test signs in a fresh
 * model, often alongside a second account made by other. It then drives the Compose screens
 * through the rule and checks both the model and the server's answers. Every test ends by calling
 * onBackground on the model it created.
 */
package ru.velbevan.app

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SettingsScreen
import ru.velbevan.app.ui.SvoiTheme
import ru.velbevan.push.PushTransport

@RunWith(RobolectricTestRunner::class)
class AdminBotBadgeTest {
    @get:Rule val rule = createComposeRule()

    /** Второй аккаунт («другой телефон») со своим токеном. */
    private fun other(phone: String, name: String): Pair<User, Api> {
        // token starts null and is set after verify. The lambda given to Api returns the
        // variable's current value whenever it is called, so requests made after verify carry this
        // account's token.
        var token: String? = null
        val api = Api(server.url) { token }
        val u = runBlocking {
            api.requestCode(phone, "${phone.filter(Char::isDigit)}@example.org")
            // The !! makes the test fail at once if server.code has no code for that phone.
            api.verify(phone, server.code(phone)!!).also { token = it.token }
            api.updateMe(name, "")
        }
        return u to api
    }

    /** Приложение на экране, согласие уже дано. */
    private fun showApp(vm: AppViewModel) {
        // Consent must be cleared before setContent, so AppRoot is composed with needsConsent
        // already false.
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
        rule.setContent { SvoiTheme { AppRoot(vm) } }
    }

    /** Владелец с группой, где есть [b]; открыт профиль группы. */
    private fun groupProfile(n: Int, b: User): Pair<AppViewModel, Chat> {
        val vm = model()
        // The phone number is built from n, so each test has its own owner; for example, n = 2
        // gives +7 932 000-20-02.
        signIn(vm, "+7 932 000-${n}0-02", "Дарья")
        val g = runBlocking { vm.api.createGroup("Клуб $n", listOf(b.id)) }
        // The group is created directly through the API, so it is put into vm.chats by hand before
        // openChat.
        vm.chats[g.id] = g
        vm.openChat(g.id)
        vm.openPeerProfile()
        showApp(vm)
        return vm to g
    }

    @Test
    fun newAdminKeepsRoleRightsAndTitleFromOneConfirm() {
        val b = other("+79320001001", "Борис").first
        val (vm, g) = groupProfile(1, b)
        // Waits until the members have loaded, so the name «Борис» is present on the profile.
        await("участники загружены") { vm.members[g.id]?.any { it.user.id == b.id } == true }
        rule.onNodeWithText("Борис").performScrollTo().performClick()
        rule.onNodeWithText("Назначить администратором").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Модер")
        rule.onNodeWithText("Назначить админом").performClick()
        // A single confirmation must set the role and the title together. The server must also
        // report the default rights list and log no demote.
        await("админ с подписью") { vm.members[g.id]?.any { it.user.id == b.id && it.role == "admin" && it.title == "Модер" } == true }
        val m = runBlocking { vm.api.members(g.id) }.single { it.user.id == b.id }
        assertEquals("admin" to "Модер", m.role to m.title)
        assertEquals(listOf("info", "delete", "ban", "invite", "pin"), m.rights)
        assertFalse(runBlocking { vm.api.chatLog(g.id) }.any { it.action == "demote" })
        vm.onBackground()
    }

    @Test
    fun statisticsShowTheShareWithNotificationsOn() {
        val (b, bApi) = other("+79320002001", "Борис")
        val (vm, g) = groupProfile(2, b)
        // The group holds the owner and b, and only b mutes it. One of the two members therefore
        // keeps notifications on, and the page must show 50%.
        runBlocking { bApi.muteChat(g.id, true, null) }
        rule.onNodeWithText("Статистика").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("50%").fetchSemanticsNodes().isNotEmpty() }
        vm.onBackground()
    }

    @Test
    fun ownerIsNotAnonymousUntilSwitchedAndLiftingIsLogged() {
        val b = other("+79320003001", "Борис").first
        val (vm, g) = groupProfile(3, b)
        assertFalse("anon" in g.myRights)
        rule.onNodeWithText("Анонимно").performScrollTo().performClick()
        await("анонимно") { vm.chats[g.id]?.myRights?.contains("anon") == true }
        assertTrue("anon" in runBlocking { vm.api.chat(g.id) }.myRights)
        // The restriction is set through the API and the members are reloaded, so the profile
        // shows b as restricted before the UI lifts it.
        runBlocking { vm.api.restrict(g.id, b.id, hours = 1) }
        vm.members[g.id] = runBlocking { vm.api.members(g.id) }
        rule.onNodeWithText("Борис").performScrollTo().performClick()
        rule.onNodeWithText("Ограничить").performClick()
        // Окно ограничений выше экрана Robolectric: нажатие без касания.
        rule.onNodeWithText("Снять «только чтение»").performSemanticsAction(SemanticsActions.OnClick)
        await("ограничение снято") { vm.members[g.id]?.single { it.user.id == b.id }?.restrictedUntil == null }
        // first takes the earliest restrict entry in the order chatLog returns it, and that entry
        // must be the lift.
        assertEquals("снял(а) ограничения", runBlocking { vm.api.chatLog(g.id) }.first { it.action == "restrict" }.title)
        vm.onBackground()
    }

    @Test
    fun botMenuButtonOpensTheWebApp() {
        val vm = model()
        signIn(vm, "+7 932 000-40-01", "Ира")
        val bot = runBlocking { vm.api.createBot("Игры", "games20bot") }
        val chat = runBlocking { vm.api.openChat(bot.bot.id) }
        // The menu button is set over plain HTTP at the bot token endpoint, and the server must
        // answer 200.
        val body = """{"chat_id":${chat.id},"menu_button":{"type":"web_app","text":"Играть","web_app":{"url":"https://example.org/play"}}}"""
        OkHttpClient().newCall(Request.Builder().url("${server.url}/bot${bot.token}/setChatMenuButton")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { assertEquals(200, it.code) }
        vm.openChatWith(bot.bot.id)
        // The chat must pick up the menu before the UI is shown, so that the «Играть» button
        // exists to click.
        await("меню бота в чате") { vm.chats[chat.id]?.botMenu == BotMenu("Играть", "https://example.org/play") }
        showApp(vm)
        rule.onNodeWithText("Играть").performClick()
        await("мини-приложение") { vm.webApp != null }
        assertEquals(bot.bot.id to "https://example.org/play", vm.webApp!!.botId to vm.webApp!!.url)
        vm.onBackground()
    }

    @Test
    fun badgeSwitchesSetTheNotificationNumber() {
        val vm = model()
        signIn(vm, "+7 932 000-50-01", "Ян")
        val app = RuntimeEnvironment.getApplication()
        AppSettings.load(app)
        vm.settingsPage = SettingsPage.Notifications
        rule.setContent { SettingsScreen(vm) }
        rule.onNodeWithText("Чаты без уведомлений").performScrollTo().performClick()
        rule.onNodeWithText("Число сообщений").performScrollTo().performClick()
        // The same counters are sent with every push. Only the text differs, so shown can tell the
        // three notifications apart.
        val counts = mapOf("unread_messages" to "9", "unread_chats" to "4", "muted_messages" to "5", "muted_chats" to "1")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single requires exactly one posted notification with that text.
        fun shown(text: String) = nm.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }
        PushTransport.deliver(app, counts + ("text" to "раз"))
        assertEquals(4, shown("раз").number)
        rule.onNodeWithText("Чаты без уведомлений").performScrollTo().performClick()
        PushTransport.deliver(app, counts + ("text" to "два"))
        // With these counters, 4 matches unread_chats, and 3 matches unread_chats minus
        // muted_chats after «Чаты без уведомлений» is switched a second time.
        assertEquals(3, shown("два").number)
        rule.onNodeWithText("Показывать счётчик").performScrollTo().performClick()
        PushTransport.deliver(app, counts + ("text" to "три"))
        // Turning the counter off must clear both the number and the badge icon.
        assertEquals(0 to Notification.BADGE_ICON_NONE, shown("три").let { it.number to it.badgeIconType })
        vm.onBackground()
    }

    @Test
    fun privateChatProfileSetsItsSound() {
        val (b, _) = other("+79320006001", "Борис")
        val vm = model()
        signIn(vm, "+7 932 000-60-02", "Дарья")
        vm.openChatWith(b.id)
        await("чат открыт") { vm.activeChatId != null }
        vm.openPeerProfile()
        showApp(vm)
        rule.onNodeWithText("Звук уведомлений").performScrollTo().performClick()
        rule.onNodeWithText("Без звука").performClick()
        // «Без звука» must be stored for the chat as none.
        assertEquals("none", vm.chatSoundOf(vm.activeChatId!!))
        vm.onBackground()
    }

    @Test
    fun powerPageOffersEveryLevel() {
        val vm = model()
        signIn(vm, "+7 932 000-70-01", "Лев")
        vm.settingsPage = SettingsPage.Power
        rule.setContent { SettingsScreen(vm) }
        val slider = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The slider has no text to find, so it is matched by its SetProgress action and moved
        // through that action.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        rule.onNodeWithText("Включается сам при заряде ниже 30%").assertExists()
        // Not charging at 25% is below the 30% threshold shown for level 6, so power saving must
        // be on.
        AppSettings.charging = false; AppSettings.batteryPct = 25
        assertTrue(AppSettings.powerSaving)
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        rule.onNodeWithText("Включён всегда").assertExists()
        assertEquals(10, AppSettings.powerLevel)
        vm.onBackground()
    }
}
