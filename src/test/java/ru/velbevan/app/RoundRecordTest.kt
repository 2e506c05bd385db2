/*
 * Records a round video from the chat composer and checks it reaches the server as a message of
 * kind round. The Provider, Pending and Rec shadows from CameraStandIn are installed, and the
 * bound lens is read from CameraStandIn.lens. Camera and microphone permissions are granted first.
 * The flow opens the attachment menu next to the input and starts on the front camera. It then
 * switches to the back camera, starts and stops recording, and checks the server's last message
 * and that roundOpen was reset.
 */
package ru.velbevan.app

import android.Manifest
import androidx.camera.core.CameraSelector
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SvoiTheme
import ru.velbevan.stub.camera.CameraStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn.Provider::class, CameraStandIn.Pending::class, CameraStandIn.Rec::class])
class RoundRecordTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun roundVideoIsRecordedWithTheBackCameraAndSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val vm = model()
        signIn(vm, "+7 900 160-00-04", "Олег")
        vm.acceptConsent()
        vm.openSaved()
        await("избранное") { vm.activeChatId != null }
        val chatId = vm.activeChatId!!
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        // Скрепка слева от строки ввода → «Кружок».
        rule.onNodeWithTag("chat_input").onParent().onParent().onChildren()[0].performClick()
        rule.onNodeWithText("Кружок").performClick()
        // waitForIdle lets the recording UI compose before the lens is checked.
        rule.waitForIdle()
        await("фронтальная камера") { CameraStandIn.lens == CameraSelector.LENS_FACING_FRONT }
        // Кнопки кружка: ✕, запись, смена камеры.
        fun button(i: Int) = rule.onNodeWithText("Нажмите", substring = true).onChildren().filter(hasClickAction())[i]
        // Index 2 switches the camera, here from front to back.
        button(2).performClick()
        rule.waitForIdle()
        await("задняя камера") { CameraStandIn.lens == CameraSelector.LENS_FACING_BACK }
        // The first click on the record button starts recording, and the hint then asks for ➤. The
        // second click stops recording and sends.
        button(1).performClick()
        rule.onNodeWithText("Нажмите ➤, чтобы отправить").assertExists()
        button(1).performClick()
        // The server's history is read directly, and its last message must carry a round
        // attachment.
        await("кружок отправлен") { runBlocking { vm.api.messages(chatId) }.lastOrNull()?.attachment?.kind == "round" }
        assertEquals(false, vm.roundOpen)
    }
}
