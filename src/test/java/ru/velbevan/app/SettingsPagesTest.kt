/*
 * Exercises settings pages end to end by rendering AppRoot over a real AppViewModel and clicking
 * through its rows. Each test then checks an effect outside the UI: posted notifications, cached
 * files and media inserts, persisted look settings, server-side quick replies and business config,
 * or a started intent. The settings helper loads AppSettings, signs in, switches to the settings
 * tab and opens one row. Clicks go through the OnClick semantics action after scrolling.
 */
package ru.velbevan.app

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.other
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.StubSession.user
import ru.velbevan.app.ui.ChatLook
import ru.velbevan.app.ui.SvoiTheme
import ru.velbevan.app.ui.WallPattern
import ru.velbevan.app.ui.accentThemes
import ru.velbevan.app.ui.themedPalette
import ru.velbevan.app.ui.wallColors
import java.io.File
import java.time.Duration

/** Страницы настроек через экраны приложения (AppRoot на настоящей модели). */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so each access returns the current Robolectric application rather than one
     * captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Вход и открытая страница настроек со строкой [row]. */
    private fun settings(phone: String, row: String): AppViewModel {
        AppSettings.load(app) // как MainActivity.onCreate
        val vm = user(phone, "Вера")
        vm.tab = MainTab.Settings
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        click(row)
        return vm
    }

    /** Нажатие действием узла: плавающая панель вкладок перекрывает низ экрана. */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun repeatChosenOnTheNotificationsPageRepostsAMessageNotification() {
        val vm = settings("+7 900 319-00-20", "Уведомления и звуки")
        click("Повтор уведомлений")
        rule.onNodeWithText("5 мин").performClick()
        // Posts a message notification built from a data map with title, text and chat_id keys.
        Push.show(app, mapOf("title" to "Боб", "text" to "Привет", "chat_id" to "1"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val first = nm.allNotifications.single()
        // Advancing the main looper by exactly the chosen five minutes should fire the repeat;
        // assertNotSame shows a new notification object replaced the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertNotSame(first, nm.allNotifications.single())
        vm.onBackground()
    }

    @Test
    fun autoDownloadRowsDecideWhatAnIncomingPhotoFetchesAndSavesToTheGallery() {
        val (bobApi, _) = other("+79003190021")
        val vm = settings("+7 900 319-00-22", "Данные и память")
        val chatId = runBlocking { bobApi.openChat(vm.me!!.id).id }
        assertEquals("roaming", AppSettings.network()) // сеть Robolectric по умолчанию — без NOT_ROAMING
        // The first match is the roaming row; its dialog lists media kinds, and filtering by a
        // dialog ancestor picks the photo option inside it, not a same-text node behind it.
        rule.onAllNodesWithText("В роуминге")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodesWithText("Фото").filterToOne(hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Готово").performClick()
        click("Личные чаты")
        val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        // Uploads the bytes as an image, sends them in Bob's chat, and returns the last path
        // segment of the attachment URL, which is the file name later looked up in cache/files.
        fun photo(name: String) = runBlocking {
            val up = bobApi.upload(chatId, name, png.toRequestBody("image/png".toMediaType()))
            bobApi.send(chatId, "", "c-$name", uploadId = up.uploadId).attachment!!.url.substringAfterLast('/')
        }
        val files = File(app.cacheDir, "files")
        // The first photo arrives under the roaming choice made above; only its arrival in the
        // chat list is awaited, and its file is checked for at the end.
        val skipped = photo("a.png")
        await("фото пришло") { vm.chats[chatId]?.lastMessage?.attachment?.url?.endsWith(skipped) == true }
        // Resetting auto-download restores the defaults, after which the second photo must be
        // written to cache/files and inserted into the external images collection.
        click("Сбросить настройки автозагрузки")
        val fetched = photo("b.png")
        await("фото скачано и сохранено") {
            File(files, fetched).exists() && shadowOf(app.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        }
        // Checked only after the second photo was fully handled, so the first photo had time to be
        // fetched if it were going to be.
        assertFalse(File(files, skipped).exists())
        vm.onBackground()
    }

    @Test
    fun appearanceRowsChangeTheLook() {
        val vm = settings("+7 900 319-00-23", "Настройки чатов")
        // Index 1 picks the second accent theme; the palette assertion compares against its
        // accentDark.
        click(accentThemes[1].title)
        click("Max")
        click(WallPattern.Space.title)
        // The wallpaper described as background 2 corresponds to wallColors[1], which the chatBg
        // assertion expects.
        rule.onNodeWithContentDescription("Фон 2").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        click("Размытие обоев")
        // The first node with a progress range is the slider whose value is read back as
        // ChatLook.corners; setting 8 must persist as 8.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        click("По расписанию")
        // Opens a TimePickerDialog, fetched as the latest dialog, set to 23:30 and confirmed
        // through its positive button.
        click("Ночь с")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(23, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        val p = themedPalette(true)
        assertEquals(accentThemes[1].accentDark, p.accent)
        assertEquals(wallColors[1].first, p.chatBg)
        assertEquals(p.bubbleOut, p.bubbleOutEnd) // не «svoi» — пузыри без градиента
        // Reloading ChatLook from storage makes the assertions read persisted values, not
        // in-memory ones.
        ChatLook.load(app)
        assertEquals(WallPattern.Space, ChatLook.pattern)
        assertTrue(ChatLook.wallBlur)
        assertEquals(8, ChatLook.corners)
        // Night starts at 23:30, minute 1410: 23:40 is minute 1420 and counts as night, 23:00 is
        // minute 1380 and does not.
        assertTrue(ChatLook.isNight(23 * 60 + 40) && !ChatLook.isNight(23 * 60))
        vm.onBackground()
    }

    @Test
    fun quickReplyIsCreatedEditedAndDeleted() {
        val vm = settings("+7 900 319-00-24", "Быстрые ответы")
        click("Новый ответ")
        // Text fields in order: index 0 takes the shortcut and index 1 the reply text, as the
        // expected pair hi to the greeting confirms.
        val f = rule.onAllNodes(hasSetTextAction())
        f[0].performTextInput("hi")
        f[1].performTextInput("Привет!")
        rule.onNodeWithText("Сохранить").performClick()
        await("ответ создан") { vm.quickReplies.map { it.shortcut to it.text } == listOf("hi" to "Привет!") }
        // The saved reply is listed by its shortcut with a leading slash; opening it again gives
        // the edit form.
        click("/hi")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Здравствуйте!")
        rule.onNodeWithText("Сохранить").performClick()
        await("ответ изменён") { vm.quickReplies.map { it.text } == listOf("Здравствуйте!") }
        click("/hi")
        rule.onNodeWithText("Удалить").performClick()
        // Deletion is confirmed on the server, not only in vm.quickReplies.
        await("ответ удалён") { runBlocking { vm.api.quickReplies() }.isEmpty() }
        vm.onBackground()
    }

    @Test
    fun greetingSavedOnTheBusinessPageAnswersANewChat() {
        val (bobApi, _) = other("+79003190025")
        val vm = settings("+7 900 319-00-26", "Приветствие и «нет на месте»")
        // The business page shows its toggle only after it loads, so the test waits up to 5
        // seconds for the row.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Приветствовать новых").fetchSemanticsNodes().isNotEmpty() }
        click("Приветствовать новых")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Здравствуйте! Скоро отвечу.")
        click("Сохранить")
        await("приветствие сохранено") { runBlocking { vm.api.business() }.greetingOn }
        // Bob opens a new chat with the signed-in user and sends a first message; the saved
        // greeting must then appear among that chat's messages as the automatic reply.
        val chatId = runBlocking { bobApi.openChat(vm.me!!.id).id.also { bobApi.send(it, "Добрый день", "c-hello") } }
        assertTrue(runBlocking { bobApi.messages(chatId) }.any { it.text == "Здравствуйте! Скоро отвечу." })
        vm.onBackground()
    }

    @Test
    fun helpWritesToTheServersSupportAddress() {
        val vm = settings("+7 900 319-00-27", "Помощь")
        // The support address comes from the server, so the test waits for it before clicking; the
        // button must start a mailto intent for that address.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("support@localhost").fetchSemanticsNodes().isNotEmpty() }
        click("Написать в поддержку")
        assertEquals("mailto:support@localhost", shadowOf(app).nextStartedActivity.data.toString())
        vm.onBackground()
    }
}
