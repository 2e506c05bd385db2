/*
 * Tests stickers, emoji, stories and reports through AppRoot on a real AppViewModel. The pair
 * helper signs in one account, keeps its token in a separate Api, and opens a private chat with it
 * from a second, consenting account in the model; the one helper signs in a lone consenting user.
 * The show helper renders AppRoot with a result registry that answers any launcher with a given
 * Uri, so file pickers return pngFile with no real picker. The inputIcon helper finds unlabeled
 * icons by their position right of the chat input.
 */
package ru.velbevan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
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
import ru.velbevan.app.ui.RecentEmoji
import ru.velbevan.app.ui.SvoiTheme
import ru.velbevan.stub.S
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickersStoriesTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Image bytes reused by uploads, sticker creation and the picked file.
     */
    private val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")

    /** Борис (через свой Api) и Дарья (модель) в личном чате, открытом у Дарьи. */
    private fun pair(n: Int): Triple<AppViewModel, Api, Int> {
        val bob = model()
        // The n digit keeps each test's phone numbers distinct across the class.
        val b = signIn(bob, "+7 900 418-0$n-01", "Борис")
        val prefs = Prefs(app)
        // Captures the token signIn stored in Prefs into its own Api, then clears Prefs so the
        // next model signs in fresh while this Api keeps acting as the first account.
        val bobApi = prefs.token.let { t -> Api(server.url) { t } }
        prefs.token = null
        bob.onBackground()
        val vm = model()
        consented(vm, "+7 900 418-0$n-02", "Дарья")
        vm.openChatWith(b.id)
        await("чат открыт") { vm.activeChatId != null }
        return Triple(vm, bobApi, vm.activeChatId!!)
    }

    /**
     * Uses a different number series from the pair helper, so lone accounts never collide with
     * paired ones.
     */
    private fun one(n: Int): AppViewModel = model().also { consented(it, "+7 900 418-1$n-01", "Ева") }

    /** Вход с принятым соглашением: иначе AppRoot показывает его. */
    private fun consented(vm: AppViewModel, phone: String, name: String) {
        signIn(vm, phone, name)
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
    }

    /** Набор Бориса с одним стикером: свой набор с картинкой виден всем. */
    private fun Api.pack(title: String, emoji: String): StickerPack =
        runBlocking { addMySticker("a.png", png, "image/png", emoji, createStickerSet(title).id) }

    /** Выбор файла: любой запуск лаунчера сразу получает [uri]. */
    private fun picks(uri: Uri) = object : ActivityResultRegistryOwner {
        // Any launch is answered inside onLaunch itself with RESULT_OK and an Intent carrying uri,
        // so the picker callback runs as soon as the UI launches it.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
    }

    /**
     * Uri.EMPTY is the default for tests that never open a picker.
     */
    private fun show(vm: AppViewModel, pick: Uri = Uri.EMPTY) = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picks(pick)) { SvoiTheme { AppRoot(vm) } }
    }

    /** Значки без подписей справа от поля ввода: 0 — эмодзи, 1 — стикеры. */
    private fun inputIcon(n: Int): SemanticsNodeInteraction {
        // A clickable node counts if it starts at or right of the input's right edge and overlaps
        // it vertically; sorting by left edge numbers icons outward from the input, so n = 1 is
        // the second one. The index refers to the unfiltered clickable list, so the second query
        // resolves to the same node only while the tree is unchanged between the two queries.
        val f = rule.onNodeWithTag("chat_input").fetchSemanticsNode().boundsInRoot
        val all = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }
        val i = all.indices.filter { all[it].left >= f.right && all[it].top <= f.bottom && all[it].bottom >= f.top }.sortedBy { all[it].left }[n]
        return rule.onAllNodes(hasClickAction())[i]
    }

    private fun pngFile(): Uri = Uri.fromFile(File(app.cacheDir, "p.png").apply { writeBytes(png) })

    @Test
    fun emojiPanelShowsGroupsWithRecentFirst() {
        val vm = one(1)
        // Saved messages give an open chat without needing a second account.
        vm.openSaved()
        await("избранное") { vm.activeChatId != null }
        show(vm)
        inputIcon(0).performClick()
        rule.onNodeWithText("СМАЙЛЫ").assertExists()
        // No recent group is shown while the recent list is empty.
        rule.onNodeWithText("НЕДАВНИЕ").assertDoesNotExist()
        rule.onNodeWithText("😀").performClick()
        assertEquals(listOf("😀"), RecentEmoji.get(app))
        // Clicking the icon twice toggles the panel off and on, so it is rebuilt with the recent
        // group, which must then sit above the smileys group.
        inputIcon(0).performClick(); inputIcon(0).performClick()
        assertTrue(rule.onNodeWithText("НЕДАВНИЕ").fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText("СМАЙЛЫ").fetchSemanticsNode().boundsInRoot.top)
        vm.onBackground()
    }

    @Test
    fun stickerFromThePackViewIsSentAndBecomesRecent() {
        val (vm, bob, chatId) = pair(2)
        // single asserts the new pack holds exactly the one sticker added.
        val st = bob.pack("Коты 2", "🐱").stickers.single()
        show(vm)
        inputIcon(1).performClick()
        rule.onNodeWithText("Коты 2").performScrollTo().performClick()
        rule.onNodeWithContentDescription("🐱").performClick()
        // Only a message with a non-null id counts, so the await passes once the sent sticker is
        // held with a server id.
        await("стикер отправлен") { vm.messages.any { it.id != null && it.attachment?.stickerId == st.id } }
        assertEquals(st.id, runBlocking { vm.api.messages(chatId) }.last().attachment?.stickerId)
        // Sending from the pack view must also close it, leaving stickerPackView null.
        assertEquals(null, vm.stickerPackView)
        assertEquals(listOf(st.id), vm.recentStickers.map { it.id })
        // «Недавние» в панели стикеров отправляют так же и переживают новую модель.
        inputIcon(1).performClick()
        rule.onNodeWithText("Недавние").assertExists()
        rule.onNodeWithContentDescription("🐱").performClick()
        // A count of two proves the second send came from the recent row.
        await("отправлен из недавних") { vm.messages.count { it.id != null && it.attachment?.stickerId == st.id } == 2 }
        // A new model reads the same recent list, so recents outlive the model instance.
        assertEquals(listOf(st.id), model().recentStickers.map { it.id })
        vm.onBackground()
    }

    @Test
    fun tappingAStickerInTheChatOpensItsPackToAdd() {
        val (vm, bob, chatId) = pair(3)
        val p = bob.pack("Коты 3", "🐱")
        // Bob sends the sticker by id with empty text.
        runBlocking { bob.send(chatId, "", "st-1", sticker = p.stickers[0].id) }
        vm.openChat(chatId)
        await("стикер пришёл") { vm.messages.any { it.attachment?.isSticker == true } }
        show(vm)
        // Tapping the sticker bubble must set stickerPackView to its pack id; the add button's
        // label counts the pack's single sticker.
        rule.onNodeWithTag("bubble").performClick()
        await("набор открыт") { vm.stickerPackView == p.id }
        rule.onNodeWithText("Добавить 1 стикер").performClick()
        await("набор добавлен") { vm.stickerPacks?.map { it.id } == listOf(p.id) }
        vm.onBackground()
    }

    @Test
    fun managerAddsReordersRemovesPacksAndClearsRecent() {
        val (vm, bob, _) = pair(4)
        val cats = bob.pack("Коты", "🐱"); bob.pack("Псы", "🐶")
        show(vm)
        inputIcon(1).performClick()
        // The first child of a pack's title node adds it, and on an added pack the same control
        // moves it up; the second child removes it. Adding cats then dogs and pressing dogs again
        // gives dogs before cats.
        rule.onNodeWithText("Коты").onChildren().onFirst().performScrollTo().performClick()
        await("Коты") { vm.stickerPacks?.size == 1 }
        rule.onNodeWithText("Псы").onChildren().onFirst().performScrollTo().performClick()
        await("Псы") { vm.stickerPacks?.size == 2 }
        rule.onNodeWithText("Псы").onChildren().onFirst().performScrollTo().performClick()
        await("Псы выше") { vm.stickerPacks?.map { it.title } == listOf("Псы", "Коты") }
        // The new order is saved on the server too.
        assertEquals(listOf("Псы", "Коты"), runBlocking { vm.api.stickerPacks() }.map { it.title })
        rule.onNodeWithText("Псы").onChildren()[1].performScrollTo().performClick()
        await("Псы убраны") { vm.stickerPacks?.map { it.title } == listOf("Коты") }
        // The clear control appears only once there is a recent sticker; sendSticker below
        // supplies one.
        rule.onNodeWithText("Очистить недавние").assertDoesNotExist()
        vm.sendSticker(cats.stickers[0])
        rule.onNodeWithText("Очистить недавние").performScrollTo().performClick()
        await("недавние очищены") { vm.recentStickers.isEmpty() }
        // The cleared recents stay cleared for a new model.
        assertTrue(model().recentStickers.isEmpty())
        vm.onBackground()
    }

    @Test
    fun ownPackIsCreatedFilledRenamedSharedAndDeleted() {
        val vm = one(5)
        vm.openSaved()
        await("избранное") { vm.activeChatId != null }
        // pngFile is given to the picker registry, so adding pictures in the editor receives that
        // file.
        show(vm, pngFile())
        inputIcon(1).performClick()
        rule.onNodeWithText("Создать свой набор из картинок").performClick()
        rule.onNode(hasSetTextAction() and hasText("Мои стикеры")).performTextReplacement("Мой набор")
        rule.onNodeWithText("Принять").performClick()
        // While the editor is open, stickerPackView holds the edit: prefix plus the pack id; the
        // id is cut out for later lookups.
        await("редактор") { vm.stickerPackView?.startsWith("edit:") == true }
        val id = vm.stickerPackView!!.removePrefix("edit:")
        // The emoji field is the only text field other than the chat input.
        rule.onNode(hasSetTextAction() and !hasTestTag("chat_input")).performTextInput("😺")
        rule.onNodeWithText("＋ Добавить картинки").performClick()
        await("стикер добавлен") { vm.packById(id)?.stickers?.map { it.emoji } == listOf("😺") }
        rule.onNodeWithText("✕").performClick()
        await("стикер убран") { vm.packById(id)?.stickers?.isEmpty() == true }
        rule.onNodeWithText("✏️ Название").performClick()
        rule.onNode(hasSetTextAction() and hasText("Мой набор")).performTextReplacement("Коты Дарьи")
        rule.onNodeWithText("Принять").performClick()
        await("переименован") { vm.packById(id)?.title == "Коты Дарьи" }
        rule.onNodeWithText("🔗 Поделиться").performClick()
        // Sharing starts a chooser; the Intent wrapped in its EXTRA_INTENT must carry text ending
        // with the set link.
        val sent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(vm.stickerSetLink(id)))
        rule.onNodeWithText("🗑 Удалить").performClick()
        rule.onNodeWithText("Удалить").performClick()
        // After deletion stickerPackView is the empty string, not null.
        await("удалён") { vm.stickerPackView == "" }
        assertTrue(runBlocking { vm.api.stickersAll() }.none { it.id == id })
        // stickerAll may still be null until loaded, hence the comparison with true.
        await("не предлагается в «Ещё наборы»") { vm.stickerAll?.none { it.id == id } == true }
        vm.onBackground()
    }

    @Test
    fun myStoryFirstInTheRowPicksMediaAndPublishes() {
        val vm = one(6)
        show(vm, pngFile())
        // Tapping the own story launches the picker, which the registry answers with pngFile,
        // producing a draft.
        rule.onNodeWithText("Моя история").performClick()
        await("черновик") { vm.storyDraft != null }
        rule.onNodeWithText("Опубликовать").performClick()
        // Publishing must clear the draft and add the user's own entry to the story row; the
        // server archive then holds exactly one story.
        await("опубликована") { vm.storyDraft == null && vm.stories.any { it.user.id == vm.me!!.id } }
        assertEquals(1, runBlocking { vm.api.storyArchive() }.size)
        vm.onBackground()
    }

    @Test
    fun openingAnArchivedStoryClosesTheArchive() {
        val vm = one(7)
        // Posted and pinned through the api before rendering, so the archive opens with one pinned
        // story to tap.
        val s = runBlocking { vm.api.postStory("s.png", png.toRequestBody("image/png".toMediaType()), null, "", false) }
        runBlocking { vm.api.pinStory(s.id, true) }
        show(vm)
        vm.storyArchiveOpen = true // как строка «Архив историй» в настройках
        // Lets composition react to the flag before the archive contents are awaited.
        rule.waitForIdle()
        await("архив") { vm.storyArchive?.isNotEmpty() == true }
        rule.onNodeWithText("📌").performClick()
        // The second component of storyView holds the opened stories; opening one must also reset
        // storyArchiveOpen.
        await("история открыта") { vm.storyView?.second?.any { it.id == s.id } == true }
        assertEquals(false, vm.storyArchiveOpen)
        vm.onBackground()
    }

    @Test
    fun reportsAMessageAndAUserFromTheirMenus() {
        val (vm, bob, chatId) = pair(8)
        val m = runBlocking { bob.send(chatId, "купи слона", "r-1") }
        vm.openChat(chatId)
        await("сообщение") { vm.messages.any { it.id == m.id } }
        show(vm)
        // A long press on the message bubble opens its menu with the report item.
        rule.onNode(hasTestTag("bubble") and hasText("купи слона")).performTouchInput { longClick() }
        rule.onNodeWithText("Пожаловаться").performClick()
        rule.onNodeWithText("Жалоба на сообщение").assertExists()
        rule.onNodeWithText("Спам").performClick()
        rule.onNodeWithText("Отправить жалобу").performScrollTo().performClick()
        // The report counts as sent once reportTarget is cleared and a recorded report carries the
        // message id, compared as text.
        await("жалоба на сообщение") { vm.reportTarget == null && synchronized(S) { S.reports.any { it["message_id"]?.toString() == "${m.id}" } } }
        vm.openPeerProfile()
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Пожаловаться").performClick()
        rule.onNodeWithText("Жалоба на пользователя").assertExists()
        rule.onNodeWithText("Мошенничество").performClick()
        rule.onNodeWithText("Отправить жалобу").performScrollTo().performClick()
        // The user report is matched by the sender id of the earlier message.
        await("жалоба на пользователя") { vm.reportTarget == null && synchronized(S) { S.reports.any { it["user_id"]?.toString() == "${m.senderId}" } } }
        vm.onBackground()
    }

    @Test
    fun reportsAGroupFromItsProfile() {
        val vm = one(9)
        val g = runBlocking { vm.api.createGroup("Барахолка", emptyList()) }
        // The group was created outside the model, so it is placed into vm.chats before opening.
        vm.chats[g.id] = g
        vm.openChat(g.id)
        show(vm)
        vm.openPeerProfile()
        rule.onNodeWithText("Пожаловаться").performScrollTo().performClick()
        rule.onNodeWithText("Спам").performClick()
        rule.onNodeWithText("Отправить жалобу").performScrollTo().performClick()
        // The reason is compared as JSON text with its quotes, so spam must appear as the quoted
        // string.
        await("жалоба на группу") { vm.reportTarget == null && synchronized(S) { S.reports.any { it["chat_id"]?.toString() == "${g.id}" && it["reason"]?.toString() == "\"spam\"" } } }
        vm.onBackground()
    }
}
