package ru.velbevan.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.GifPanel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatGapsTest {
    @get:Rule val rule = createComposeRule()

    /** Двое в личном чате; модель второго открыта на этом чате. */
    private fun pair(n: Int): Pair<AppViewModel, User> {
        val bob = model()
        val b = signIn(bob, "+7 900 31$n-00-01", "Борис")
        Prefs(RuntimeEnvironment.getApplication()).token = null
        val vm = model()
        signIn(vm, "+7 900 31$n-00-02", "Дарья")
        vm.openChatWith(b.id)
        await("чат открыт") { vm.activeChatId != null }
        bob.onBackground()
        return vm to b
    }

    @Test
    fun gifTabUploadsSendsAndRemovesASavedGif() {
        val (vm, _) = pair(1)
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "a.gif")
        f.writeBytes(java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"))
        vm.uploadGif(Uri.fromFile(f))
        await("GIF сохранён") { vm.savedGifs.isNotEmpty() }
        rule.setContent { GifPanel(vm) }
        rule.onNodeWithContentDescription("GIF").performClick()
        await("GIF отправлен") { vm.messages.any { it.id != null && it.attachment?.gif == true } }
        rule.onNodeWithContentDescription("GIF").performTouchInput { longClick() }
        rule.onNodeWithText("Удалить").performClick()
        await("GIF удалён") { vm.savedGifs.isEmpty() }
        vm.onBackground()
    }
}
