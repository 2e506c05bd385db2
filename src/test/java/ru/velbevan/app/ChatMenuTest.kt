/*
 * ViewModel-level tests without any UI for chat menu actions: translation, pins, read time,
 * auto-delete, export, voice transcription and view-once photos. pair signs in two accounts, opens
 * their direct chat as the second one and sends one text from it. The peer's token is kept in
 * bobToken while Prefs holds the second user's token. Tests swap prefs.token by hand whenever the
 * peer has to act.
 */
package ru.velbevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn

@RunWith(RobolectricTestRunner::class)
class ChatMenuTest {
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    private var bobToken: String? = null

    /** Двое в личном чате; второй открыл его и отправил [text]. */
    private fun pair(n: Int, text: String): Triple<AppViewModel, AppViewModel, Int> {
        // Phone numbers end in ${n}1 and ${n}2, so each test gets its own pair of accounts. For
        // example, n = 2 gives endings 21 and 22.
        val bob = model()
        val b = signIn(bob, "+7 900 300-00-${n}1", "Борис")
        // The peer's token is saved before it is cleared, so the second signIn makes a separate
        // account and the peer can act again later.
        bobToken = prefs.token
        prefs.token = null
        val ann = model()
        signIn(ann, "+7 900 300-00-${n}2", "Анна")
        ann.openChatWith(b.id)
        await("чат открыт") { ann.activeChatId != null }
        val chatId = ann.activeChatId!!
        ann.sendText(chatId, text)
        await("отправлено") { ann.messages.any { it.id != null && it.text == text } }
        return Triple(bob, ann, chatId)
    }

    @Test
    fun translatesIncomingMessagesToTheChatLanguage() {
        val (bob, _, chatId) = pair(1, "hello")
        // Translation is used only after the server's features report it.
        await("возможности") { bob.features.translate }
        bob.openChat(chatId)
        await("сообщение") { bob.messages.any { it.text == "hello" } }
        bob.setTranslateTo(chatId, "ru")
        await("язык чата") { bob.chats[chatId]?.translateTo == "ru" }
        bob.translateLoaded(chatId)
        val id = bob.messages.first { it.text == "hello" }.id!!
        // The translation is stored by message id, and the expected value is the target language
        // in brackets followed by the original text.
        await("перевод") { bob.translations[id] == "[ru] hello" }
    }

    @Test
    fun pinsReadTimeAutoDeleteAndExport() {
        val (bob, ann, chatId) = pair(2, "закрепи меня")
        val id = ann.messages.first { it.text == "закрепи меня" }.id!!
        ann.pinMessage(chatId, id)
        await("закреплено") { ann.chats[chatId]?.pinnedMessage?.id == id }
        ann.openPins(chatId)
        await("список закреплённых") { ann.pinsList?.map { it.id } == listOf(id) }
        // Борис читает со своим токеном.
        val annToken = prefs.token
        prefs.token = bobToken
        kotlinx.coroutines.runBlocking { bob.api.read(chatId, id) }
        prefs.token = annToken
        ann.loadReadTime(chatId, id)
        await("время прочтения") { ann.readTimes[id] != null }
        ann.setAutoDelete(chatId, 86400)
        await("автоудаление") { ann.chats[chatId]?.autoDelete == 86400 }
        val f = java.io.File.createTempFile("chat", ".txt")
        ann.exportChat(chatId, android.net.Uri.fromFile(f), "txt")
        // Export runs in the background, so the test waits until the file has content before
        // reading it.
        await("экспорт") { f.length() > 0 }
        assertTrue(f.readText().contains("закрепи меня"))
        assertEquals(86400, ann.chats[chatId]?.autoDelete)
    }

    /** Вложение от Анны через Api (токен в настройках — её). */
    private fun sendFile(ann: AppViewModel, chatId: Int, name: String, voice: Boolean, once: Boolean): Int = kotlinx.coroutines.runBlocking {
        val body = okhttp3.RequestBody.Companion.run { ByteArray(64) { it.toByte() }.toRequestBody(null) }
        val up = ann.api.upload(chatId, name, body, voice = if (voice) Attachment(kind = "voice", duration = 1.0) else null)
        ann.api.send(chatId, "", "c-$name", uploadId = up.uploadId, once = once).id
    }

    @Test
    fun transcribesVoiceMessage() {
        val (_, ann, chatId) = pair(3, "голосовое дальше")
        val id = sendFile(ann, chatId, "v.ogg", voice = true, once = false)
        ann.transcribe(chatId, id)
        await("расшифровка") { ann.transcripts[id]?.isNotEmpty() == true }
    }

    @Test
    fun viewOncePhotoOpensOnceForThePeer() {
        val (bob, ann, chatId) = pair(4, "фото дальше")
        val id = sendFile(ann, chatId, "p.png", voice = false, once = true)
        // Prefs now holds the peer's token, so the peer's model loads the chat and opens the photo
        // as the recipient.
        prefs.token = bobToken
        bob.openChat(chatId)
        await("фото у Бориса") { bob.messages.any { it.id == id } }
        var shown: Attachment? = null
        bob.openOnce(bob.messages.first { it.id == id }) { shown = it }
        // The callback hands over the attachment to show, and afterwards the peer's copy of the
        // message must be marked expired.
        await("показано") { shown != null && bob.messages.first { it.id == id }.attachment?.expired == true }
        assertTrue(shown!!.url.isNotEmpty())
    }
}
