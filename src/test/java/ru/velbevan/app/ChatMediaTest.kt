/*
 * Compose tests under Robolectric for the chat screen's media and message features: quoting,
 * replying in another chat, chat themes, links in text, drawing on a photo, video quality, spoiler
 * and view-once photos, quick replies and shared text. Every test starts with pair, which signs in
 * two accounts against the same server and leaves the second one's model on screen in their direct
 * chat. Both accounts share the single Prefs token. The peer's token is kept in bobToken, and
 * asBob swaps it in for one block so that calls through vm.api act as the peer. Each test ends
 * with vm.onBackground().
 */
package ru.velbevan.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextRange
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.AppLinks
import ru.velbevan.app.ui.SvoiTheme
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so every access builds a new Prefs over the application; the token it holds is the
     * one state both models and asBob read and write.
     */
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    /**
     * Filled in by pair and null before it runs; asBob puts this token back into Prefs for the
     * duration of its block.
     */
    private var bobToken: String? = null

    /** Борис и Дарья; модель Дарьи открыта на их личном чате и показана целиком. */
    private fun pair(n: Int): Pair<AppViewModel, User> {
        // The peer signs in first and takes the username "boris4$n". With n = 3 that is boris43,
        // the name the mention test types after @.
        val bob = model()
        val b = signIn(bob, "+7 900 41$n-00-01", "Борис")
        runBlocking { bob.api.updateMe("Борис", "boris4$n") }
        // The peer's token is saved and then cleared, so the second model starts without a session
        // and signIn creates a separate account.
        bobToken = prefs.token
        prefs.token = null
        val vm = model()
        signIn(vm, "+7 900 41$n-00-02", "Дарья")
        // Consent is accepted and awaited before the chat opens, so the second user's screen is
        // not left waiting on consent.
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
        // The peer's model is put in the background; from here on the peer acts only through
        // asBob.
        bob.onBackground()
        vm.openChatWith(b.id)
        await("чат открыт") { vm.activeChatId != null }
        // Content is set only after activeChatId is known, so AppRoot's first composition already
        // shows the chat.
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        return vm to b
    }

    /**
     * Works by swapping the shared Prefs token and running the block to completion with
     * runBlocking. The finally clause restores the previous token even when the block throws, so
     * later calls in the test act as the second user again.
     */
    private fun <T> asBob(block: suspend () -> T): T {
        val mine = prefs.token
        prefs.token = bobToken
        try { return runBlocking { block() } } finally { prefs.token = mine }
    }

    private fun photo(): PreviewItem {
        // Every call writes the same cache file p.png with a fresh 40x30 PNG. The size in the
        // PreviewItem is the encoded file length, not the pixel count.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "p.png")
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return PreviewItem(Uri.fromFile(f).toString(), "image", "p.png", f.length(), "image/png")
    }

    private fun send(vm: AppViewModel, text: String) {
        rule.onNodeWithTag("chat_input").performTextInput(text)
        rule.onNodeWithTag("chat_send").performClick()
        // A message counts as sent only once it carries an id; entries with a null id are not
        // taken as stored.
        await("отправлено: $text") { vm.messages.any { it.id != null && it.text == text } }
    }

    @Test
    fun quoteAndReplyInAnotherChatFromTheBubbleMenu() {
        val (vm, _) = pair(1)
        val chatId = vm.activeChatId!!
        send(vm, "Привет, как дела?")
        val orig = vm.messages.first { it.text == "Привет, как дела?" }.id!!
        rule.onNodeWithText("Привет, как дела?").performTouchInput { longClick() }
        rule.onNodeWithText("Цитировать").performClick()
        // TextRange(0, 6) selects the first six characters of "Привет, как дела?", which is
        // "Привет". That is the value reply.quote is expected to hold below.
        rule.onNodeWithTag("quote_text").performTextInputSelection(TextRange(0, 6))
        // The quote action is tapped a second time, now inside the quote dialog, to confirm the
        // selected range.
        rule.onNodeWithText("Цитировать").performClick()
        send(vm, "Хорошо")
        // The reply is read back from the server, so the assertions check what was stored rather
        // than local state.
        val reply = runBlocking { vm.api.messages(chatId) }.last()
        assertEquals(orig, reply.replyTo?.id)
        assertEquals("Привет", reply.quote)

        // Ответ на сообщение Бориса в группе, где Бориса нет: автор и чат видны в полосе и в пузыре.
        val theirs = asBob { vm.api.send(chatId, "Как отпуск?", "b-1") }
        await("сообщение Бориса") { vm.messages.any { it.id == theirs.id } }
        val g = runBlocking { vm.api.createGroup("Другой чат", emptyList()) }
        // The new group is put into vm.chats by hand so that the chat picker can offer it.
        vm.chats[g.id] = g
        rule.onNodeWithText("Как отпуск?").performTouchInput { longClick() }
        rule.onNodeWithText("Ответить в другом чате").performClick()
        rule.onNodeWithText("Другой чат").performClick()
        await("другой чат открыт") { vm.activeChatId == g.id }
        rule.onNodeWithText("↩ Борис: Как отпуск?").assertExists()
        send(vm, "Отвечаю здесь")
        val ext = runBlocking { vm.api.messages(g.id) }.last { it.text == "Отвечаю здесь" }.replyExt
        // replyExt points back to the source chat and message, here the direct chat id and the id
        // of the peer's message.
        assertEquals(chatId to theirs.id, ext?.chatId to ext?.messageId)
        rule.waitForIdle()
        // The header text joins the author and the source chat title. Both read as the peer's name
        // because the source is their direct chat. Tapping it must reopen that chat.
        rule.onNodeWithText("Борис · Борис").performClick()
        await("оригинал открыт") { vm.activeChatId == chatId }
        vm.onBackground()
    }

    @Test
    fun chatThemeFromTheWallpaperDialogReachesBothSides() {
        val (vm, _) = pair(2)
        val chatId = vm.activeChatId!!
        rule.onNodeWithTag("chat_more").performClick()
        rule.onNodeWithText("Обои").performClick()
        // The pattern is picked by its on-screen name, and the assertions below expect it to be
        // stored as "Space".
        rule.onNodeWithText("Космос").performClick()
        rule.onNodeWithTag("theme_color_1").performClick()
        rule.onNodeWithText("Для обоих").performClick()
        rule.onNodeWithText("Применить тему").performClick()
        await("тема у Дарьи") { vm.chats[chatId]?.theme?.pattern == "Space" }
        // The chat is read under the peer's token to show that the theme applied "for both"
        // reached the other side with the same colour.
        val theirs = asBob { vm.api.chat(chatId) }.theme
        assertEquals("Space", theirs?.pattern)
        assertEquals(vm.chats[chatId]?.theme?.color, theirs?.color)
        assertNotNull(theirs?.color)
        vm.onBackground()
    }

    /** Нажатие на ссылку текста [text], начинающуюся с [at]-го символа (раскладка текста на Robolectric без ширины). */
    private fun clickLink(text: String, at: Int) {
        // Reads the AnnotatedString from the node's Text semantics, because clicking by
        // coordinates cannot reach a link without a real layout.
        val shown = rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsProperties.Text].first()
        // single() requires exactly one link annotation covering the character at index at;
        // passing an index just inside the @ or # word satisfies that.
        val link = shown.getLinkAnnotations(at, at + 1).single().item as LinkAnnotation.Clickable
        // The Clickable's listener is called directly on the UI thread, just as a tap on the link
        // would call it.
        rule.runOnUiThread { link.linkInteractionListener!!.onClick(link) }
    }

    @Test
    fun mentionOpensThePersonAndHashtagSearches() {
        val (vm, b) = pair(3)
        val direct = vm.activeChatId!!
        // Routes link taps from message text into openAppLink, so mentions and hashtags reach the
        // model.
        AppLinks.handler = { vm.openAppLink(it) }
        val g = runBlocking { vm.api.createGroup("Группа", listOf(b.id)) }
        vm.chats[g.id] = g
        vm.openChat(g.id)
        val text = "Спроси @boris43 про #отпуск"
        send(vm, text)
        // text.indexOf('@') + 1 is the first letter of the username. That lands inside the
        // mention's link and opens the direct chat with its owner.
        clickLink(text, text.indexOf('@') + 1)
        await("личный чат с Борисом") { vm.activeChatId == direct }
        vm.openChat(g.id)
        await("группа") { vm.messages.any { it.text == text } }
        clickLink(text, text.indexOf('#') + 1)
        rule.waitForIdle()
        // The test clock is moved 500 ms ahead after the hashtag tap, and only then does the test
        // wait for the search result.
        rule.mainClock.advanceTimeBy(500)
        // A hashtag tap leaves the chat (activeChatId becomes null) and fills searchHits with the
        // message that holds the tag.
        await("поиск по хэштегу") { vm.activeChatId == null && vm.searchHits.any { it.message.text == text } }
        rule.onNodeWithText("#отпуск").assertExists()
        vm.onBackground()
    }

    @Test
    fun drawingOnAPhotoReplacesItBeforeSending() {
        val (vm, _) = pair(4)
        val item = photo()
        vm.openSendPreview(listOf(item))
        rule.onNodeWithText("✎").performClick()
        rule.onNodeWithText("↶ Отменить").assertExists()
        // Рисовать можно, когда редактор показал картинку вместо крутилки.
        rule.waitUntil(10_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("• тонко").performClick()
        // The last root is the drawing editor's window. An 80 px stroke right from its centre
        // changes the picture so that Done writes a new file.
        rule.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center, center.copy(x = center.x + 80f)) }
        rule.onNodeWithText("Готово").performClick()
        // The preview's uri changes once the edited image has been saved, so the drawn file can be
        // read from that new uri.
        rule.waitUntil(10_000) { vm.sendPreview?.single()?.uri?.let { it != item.uri } == true }
        val drawn = File(Uri.parse(vm.sendPreview!!.single().uri).path!!).readBytes()
        // Без «Сжать» на сервер уходят байты самого файла.
        rule.onNodeWithText("✓ Сжать").performClick()
        rule.onNodeWithText("Отправить").performClick()
        await("отправлено") { vm.messages.any { it.id != null && it.attachment != null } }
        val att = vm.messages.last { it.id != null }.attachment!!
        // The attachment is downloaded again through MediaCache with the second user's token and
        // compared byte for byte with the drawn file.
        assertArrayEquals(drawn, MediaCache.fetch(RuntimeEnvironment.getApplication(), OkHttpClient(), prefs.token, att) {}.readBytes())
        vm.onBackground()
    }

    @Test
    fun videoTrimDialogChoosesQualityForTheUpload() {
        val (vm, _) = pair(5)
        // The file holds 256 zero bytes with a video name and MIME type. Only the trim dialog's
        // quality choice is checked, not any decoding.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "v.mp4").apply { writeBytes(ByteArray(256)) }
        vm.openSendPreview(listOf(PreviewItem(Uri.fromFile(f).toString(), "video", "v.mp4", f.length(), "video/mp4")))
        rule.onNodeWithText("✂").performClick()
        rule.onNodeWithText("720p").performClick()
        rule.onNodeWithText("ОК").performClick()
        // Picking 720p is stored on the preview item as edit.quality "720".
        await("качество выбрано") { vm.sendPreview?.single()?.edit?.quality == "720" }
        vm.onBackground()
    }

    /** На обычном телефоне (400 dp) «Отправить» видна рядом с переключателями; спойлер закрыт до нажатия. */
    @Test @Config(qualifiers = "w400dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spoilerAndViewOnceFromThePreviewAndTheServerRecordsTheOpening() {
        val (vm, _) = pair(6)
        val chatId = vm.activeChatId!!
        vm.openSendPreview(listOf(photo()))
        // performScrollTo brings each toggle into view on the narrow screen before it is tapped.
        rule.onNodeWithText("Спойлер").performScrollTo().performClick()
        rule.onNodeWithText("Один раз").performScrollTo().performClick()
        rule.onNodeWithText("Отправить").assertIsDisplayed().performClick()
        await("отправлено") { vm.messages.any { it.id != null && it.attachment?.isImage == true } }
        // In the sent bubble the spoiler cover carries the same label. One tap removes it, which
        // the next line checks.
        rule.onNodeWithText("Спойлер").performClick()
        rule.onNodeWithText("Спойлер").assertDoesNotExist()
        val sent = runBlocking { vm.api.messages(chatId) }.last()
        assertTrue(sent.attachment!!.spoiler && sent.attachment!!.once)
        // The peer calls openOnce twice, first with false and then with true. After that, the
        // server record must carry openedAt.
        asBob { vm.api.openOnce(chatId, sent.id, false); vm.api.openOnce(chatId, sent.id, true) }
        assertNotNull(runBlocking { vm.api.messages(chatId) }.last().attachment?.openedAt)
        vm.onBackground()
    }

    @Test
    fun slashShowsQuickRepliesAndATapFillsTheInput() {
        val (vm, _) = pair(8)
        // Saves the reply under the shortcut "hi", so typing "/h" in the input lists it as a
        // match.
        runBlocking { vm.api.saveQuickReply(null, "hi", "Привет! Скоро отвечу.") }
        vm.loadQuickReplies()
        await("быстрые ответы") { vm.quickReplies.isNotEmpty() }
        rule.onNodeWithTag("chat_input").performTextInput("/h")
        rule.onNodeWithText("Привет! Скоро отвечу.").performClick()
        rule.onNodeWithTag("chat_input").assertTextEquals("Привет! Скоро отвечу.")
        vm.onBackground()
    }

    @Test
    fun sharedTextBecomesTheChatDraft() {
        val (vm, _) = pair(7)
        val chatId = vm.activeChatId!!
        vm.backFromChat()
        // The share is set while the chat list is shown, so that opening a chat picks it up as
        // input text.
        vm.pendingShare = AppViewModel.ShareData("Ссылка от друга", emptyList())
        // The peer's name can appear on more than one node, and the last one is tapped to open the
        // chat.
        rule.onAllNodesWithText("Борис").onLast().performClick()
        await("чат открыт") { vm.activeChatId == chatId }
        rule.onNodeWithText("Ссылка от друга").assertExists()
        vm.backFromChat()
        rule.waitForIdle()
        // Leaving the chat turns the unsent input into a draft, which is checked locally here and
        // then on the server.
        await("черновик") { vm.chats[chatId]?.draft?.text == "Ссылка от друга" }
        assertEquals("Ссылка от друга", runBlocking { vm.api.chat(chatId) }.draft?.text)
        vm.onBackground()
    }
}
