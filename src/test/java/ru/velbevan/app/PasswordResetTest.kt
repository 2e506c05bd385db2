/*
 * Walks a forgotten cloud password through the auth screen. One model signs up and sets a password
 * with a hint, and its token is then removed. A second model signs in with the same phone and
 * reaches the password step. A reset request must show the pending notice and the hint. Once the
 * reset delay has passed, starting again from the phone step offers the option that signs in and
 * drops the password.
 */
package ru.velbevan.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SvoiTheme

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {
    @get:Rule val rule = createComposeRule()

    /** Забытый облачный пароль — подсказка остаётся, после срока вход снимает пароль. */
    @Test
    fun afterTheWaitSignInDropsTheForgottenPassword() {
        // The reset wait is set to 1 s through this property, before any model exists, so the test
        // only needs to sleep a little over a second later.
        System.setProperty("stub.reset_delay_sec", "1")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        val phone = "+7 900 170-00-05"
        val old = model()
        signIn(old, phone, "Гриша")
        // The first argument is null, the second is the password and the third is the hint, which
        // the screen later shows.
        runBlocking { old.api.setPassword(null, "секрет", "кот") }
        old.onBackground()
        Prefs(app).token = null

        val vm = model()
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        // Runs the phone and code steps. The code is read from the stub server under the number
        // without spaces or dashes, and each step waits until busy clears.
        fun toPassword() {
            vm.submitPhone(phone)
            await("шаг кода") { vm.authStep == AuthStep.Code && !vm.busy }
            vm.verify(server.code("+79001700005")!!)
            await("шаг пароля") { vm.authStep == AuthStep.Password && !vm.busy }
        }
        toPassword()
        rule.onNodeWithText("Забыли пароль?").performClick()
        await("сброс запрошен") { vm.passwordStep?.resetAt != null }
        rule.onNodeWithText("Сброс пароля запрошен", substring = true).assertExists()
        rule.onNodeWithText("Подсказка: кот", substring = true).assertExists()

        // This real sleep is just over the 1 s delay, so the reset time has already passed when
        // the password step is reached again.
        Thread.sleep(1100)
        // Going back to the phone step and through the code again makes the client fetch a new
        // password step, which now reflects the expired wait.
        rule.onNodeWithText("Другой номер").performClick()
        toPassword()
        rule.onNodeWithText("Срок прошёл — войти и снять пароль").performClick()
        await("вход без пароля") { vm.screen == Screen.Main }
        vm.onBackground()
    }
}
