/*
 * Creates view models pointed at one in-process stub server and steps them through sign-in,
 * polling the Robolectric main looper until each state appears. The lazily started server is
 * shared by every model and Api in the process, so accounts and codes persist across tests.
 * model() stores the server url in Prefs before building the model and copies its toasts into the
 * shared list that await prints on failure. user() adds consent to signIn, and other() signs a
 * second account in through a bare Api.
 */
package ru.velbevan.app

import android.os.Looper
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velbevan.stub.StubServer

/** Заглушка сервера в этом же процессе и модели, которые ходят к ней. */
object StubSession {
    val server by lazy { StubServer.start() }
    /** Сообщения (тосты) всех моделей этого процесса. */
    val toasts = mutableListOf<String>()

    fun model(): AppViewModel {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).serverUrl = server.url
        return AppViewModel(app).also { vm -> vm.viewModelScope.launch { vm.toasts.collect { toasts += it } } }
    }

    /** Крутит главный поток, пока [cond] не выполнится. */
    fun await(what: String, cond: () -> Boolean) {
        repeat(800) {
            // Robolectric runs posted main-thread work only when the looper is idled, so each
            // round drains it before testing cond; 800 rounds of 25 ms allow about 20 seconds.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("не дождались: $what; тосты: ${toasts.takeLast(5)}")
    }

    /** Вход по коду из журнала заглушки; новый аккаунт заполняет профиль. */
    fun signIn(vm: AppViewModel, phone: String, name: String): User {
        await("экран входа") { vm.screen == Screen.Auth }
        vm.submitPhone(phone)
        await("шаг почты или кода") { vm.authStep == AuthStep.Email || vm.authStep == AuthStep.Code }
        if (vm.authStep == AuthStep.Email) vm.submitEmail("${phone.filter(Char::isDigit)}@example.org")
        await("шаг кода") { vm.authStep == AuthStep.Code && !vm.busy }
        // The stub keeps codes under "+" and digits, the form normPhone returns, so any spelling
        // of the phone finds them; !! fails the test when no code was sent.
        vm.verify(server.code("+" + phone.filter(Char::isDigit))!!)
        await("вход") { vm.screen == Screen.Profile || vm.screen == Screen.Main }
        if (vm.screen == Screen.Profile) vm.saveProfile(name, "")
        await("главный экран") { vm.screen == Screen.Main }
        return vm.me!!
    }

    /** Вошедший аккаунт этого устройства, согласие с документами дано. */
    fun user(phone: String, name: String): AppViewModel {
        val vm = model()
        signIn(vm, phone, name)
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
        return vm
    }

    /** Второй аккаунт («другой телефон») со своим Api. */
    fun other(phone: String): Pair<Api, User> {
        var token: String? = null
        val api = Api(server.url) { token }
        // The phone must already be "+digits" because server.code is looked up with it unchanged.
        // The lambda reads token on each call, so setting token after verify authorises later
        // calls such as updateMe.
        val r = runBlocking { api.requestCode(phone, phone.filter(Char::isDigit) + "@example.org"); api.verify(phone, server.code(phone)!!) }
        token = r.token
        return api to runBlocking { api.updateMe("Боб", "") }
    }
}
