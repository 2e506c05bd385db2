/*
 * Drives call flows between this device's AppViewModel and a second simulated handset, Phone, both
 * talking to the stub server. Phone signs in with its own Api and RealtimeClient, reacts to
 * realtime events in on(), and runs the app's CallEngine or GroupCallEngine for media. CallsTest
 * builds the pair, renders AppRoot in a Compose rule, taps buttons found by their captions and
 * then awaits state on both sides. Each test ends with vm.onBackground() and peer.close(), so
 * sockets and engines are wound down before the next test.
 */
package ru.velbevan.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SvoiTheme

/**
 * Другой телефон: свой вход, свой Api и сокет; звонки на нём ведут движки приложения
 * (CallEngine, GroupCallEngine) поверх заглушки WebRTC, сигналы идут через сервер-заглушку.
 */
internal class Phone(n: Int, name: String) {
    /**
     * The Api and RealtimeClient lambdas read this field on each use, so once init stores the
     * token from verify, every later request and the socket carry this phone's session.
     */
    private var token: String? = null
    val api = Api(server.url) { token }
    private val rt = RealtimeClient(api) { token }
    private val ctx = RuntimeEnvironment.getApplication()
    val me: User
    /**
     * Volatile because on() writes it from the IO collector coroutine while the test thread reads
     * it inside await; media below follows the same rule.
     */
    @Volatile var call: CallInfo? = null
    /** Последнее call.media от собеседника. */
    @Volatile var media: JsonObject? = null
    /** Состояния соединений его движков. */
    val states = CopyOnWriteArrayList<String>()
    /**
     * The one-to-one engine stays null until accept() or an outgoing call turning active creates
     * it, and goes back to null once the call is no longer live.
     */
    private var engine: CallEngine? = null
    private var group: GroupCallEngine? = null

    /**
     * The account and token are set up before the socket starts, and the collector is launched
     * before start(). init returns only after connected reports true, and withTimeout throws after
     * 10 s.
     */
    init {
        // For n = 6 the format gives +79991400006; the zero padding to four digits keeps each
        // test's number distinct.
        val phone = "+7999140%04d".format(n)
        me = runBlocking {
            api.requestCode(phone, "p$n@example.org")
            // server.code gives the code the stub server issued for this phone; the !! fails the
            // test at once if none was issued.
            token = api.verify(phone, server.code(phone)!!).token
            api.updateMe(name, "phone14_$n")
        }
        // Events are handled on Dispatchers.IO, away from the test thread that is blocked in
        // runBlocking or await.
        CoroutineScope(Dispatchers.IO).launch { rt.events.collect { on(it) } }
        rt.start()
        runBlocking { withTimeout(10_000) { rt.connected.first { it } } }
    }

    /**
     * Dispatches on the event's type string; events without a type, or with any other type, fall
     * through the when and are ignored.
     */
    private suspend fun on(e: JsonObject) {
        when (e["type"]?.jsonPrimitive?.content) {
            "call.incoming", "call.update" -> {
                // Both event types carry the whole call object, decoded with the app's appJson
                // into the same CallInfo the app uses.
                val c = appJson.decodeFromJsonElement(CallInfo.serializer(), e["call"]!!)
                call = c
                // Звонящий шлёт offer, когда ему ответили, как onCallEvent приложения.
                if (c.status == "active" && c.outgoing && engine == null) engine(c.id).makeOffer()
                // When the call is no longer live, the engine is closed and cleared, so the next
                // call builds a fresh one.
                if (!c.live) { engine?.close(); engine = null }
            }
            "call.signal" -> engine?.handleSignal(e["data"]!!.jsonObject)
            "call.media" -> media = e
            "gcall.signal" -> group?.handleSignal(e["from"]!!.jsonPrimitive.int, e["data"]!!.jsonObject)
        }
    }

    /**
     * The engine gets no ICE servers and wraps each outgoing signal as a call.signal for this call
     * id. Every connection state change is appended by name to states, and also() stores the
     * engine in the field.
     */
    private fun engine(id: Int) = CallEngine(ctx, emptyList(),
        { d -> rt.send(buildJsonObject { put("type", "call.signal"); put("call_id", id); put("data", d) }) },
        { states += it.name }).also { engine = it }

    /**
     * The returned CallInfo is stored at once, before any call.update for it arrives.
     */
    fun dial(chatId: Int) { call = runBlocking { api.startCall(chatId) }.call }
    /**
     * The engine exists before acceptCall, so the caller's offer, sent once the call turns active,
     * has an engine to handle it; the !! requires that an incoming call was already received.
     */
    fun accept() { val c = call!!; engine(c.id); runBlocking { api.acceptCall(c.id) } }
    fun hangUp() = runBlocking { api.endCall(call!!.id) }

    /**
     * Joins over HTTP, then builds a GroupCallEngine from the returned ICE servers and listener
     * flag and calls every peer already present. Each signal names its target participant in to.
     */
    fun joinGroup(chatId: Int) {
        val j = runBlocking { api.joinGroupCall(chatId, false) }
        val g = GroupCallEngine(ctx, j.iceServers, { to, d ->
            rt.send(buildJsonObject { put("type", "gcall.signal"); put("call_id", j.call.id); put("to", to); put("data", d) })
        }, { _, st -> states += st.name }, j.listener)
        // The engine is stored before the peers are called, so gcall.signal replies that arrive
        // meanwhile are routed to it.
        group = g
        runBlocking { j.peers.forEach { g.call(it) } }
    }

    /**
     * Gives an empty list when the server has no group call for the chat.
     */
    fun participants(chatId: Int) = runBlocking { api.groupCall(chatId) }?.participants.orEmpty()

    fun close() { rt.stop(); engine?.close(); group?.close() }
}

/** Звонки и групповые звонки между этим устройством и другим телефоном. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * The ComponentActivity from this rule hosts AppRoot and also receives the activity result for
     * the screen-capture consent.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Это устройство (вход, согласие, приложение на экране) и другой телефон с личным чатом. */
    private fun pair(n: Int): Triple<AppViewModel, Phone, Int> {
        // The stored token is cleared, so signIn creates this device's session anew for each test
        // number n.
        Prefs(app).token = null
        val vm = model()
        signIn(vm, "+7 900 140-00-%02d".format(n), "Анна")
        vm.acceptConsent()
        await("согласие") { !vm.needsConsent }
        val peer = Phone(n, "Борис")
        vm.openChatWith(peer.me.id)
        // The wait also requires the chat to be present in vm.chats, so AppRoot, composed next,
        // finds it.
        await("чат") { vm.activeChatId != null && vm.chats[vm.activeChatId!!] != null }
        // Content is set only after sign-in and chat opening, so AppRoot first composes with the
        // chat already active.
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        return Triple(vm, peer, vm.activeChatId!!)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Нажать точку правее узла [n] на [right] или выше его на [up] (от края до центра кнопки). */
    private fun tapBeside(n: SemanticsNodeInteraction, right: Dp = 0.dp, up: Dp = 0.dp) {
        // Worked example: with label bounds top = 500 px, up = 39 dp and density 2, the tap lands
        // at the label's centre x and y = 500 − 78 = 422 px; a zero offset keeps the centre on
        // that axis.
        val b = n.fetchSemanticsNode().boundsInRoot
        val p = with(rule.density) {
            Offset(if (right > 0.dp) b.right + right.toPx() else b.center.x, if (up > 0.dp) b.top - up.toPx() else b.center.y)
        }
        rule.onRoot().performTouchInput { click(p) }
        rule.waitForIdle()
    }

    /** Круглая кнопка звонка над своей подписью (подпись сама не нажимается). */
    private fun tap(label: String, up: Dp = 39.dp) = tapBeside(rule.onNodeWithText(label, useUnmergedTree = true), up = up)
    /**
     * Group-call buttons sit 35 dp above their captions rather than the default 39 dp.
     */
    private fun gcTap(label: String) = tap(label, 35.dp)

    /** Звонок из чата, ответ другого телефона, соединение. */
    private fun connect(vm: AppViewModel, peer: Phone, chatId: Int) {
        vm.startCall(chatId)
        await("звонок у другого") { peer.call?.status == "ringing" }
        peer.accept()
        await("соединение") { vm.callConnected && "CONNECTED" in peer.states }
    }

    /**
     * Advances the main looper clock by ms without real waiting; the tests use 2500 ms after a
     * call ends, before expecting the overlay to close.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun voiceAndVideoCallsFromTheProfileConnectAndCountTime() {
        val (vm, peer, _) = pair(1)
        // The camera permission is granted up front, so the later video call can turn the camera
        // on without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        vm.openPeerProfile()
        click("Звонок")
        // The plain call button places a voice call, so the peer sees video = false.
        await("звонок у другого") { peer.call?.status == "ringing" && !peer.call!!.video }
        rule.onNodeWithText("Вызов…").assertExists()
        peer.accept()
        await("соединение") { vm.callConnected && "CONNECTED" in peer.states }
        // The timer is matched by its shape, such as 0:07 or 12:34, because its value changes
        // every second.
        rule.onNode(SemanticsMatcher("таймер м:сс") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d+:\\d\\d").matches(it.text) } == true
        }).assertExists()
        tap("Завершить")
        await("звонок окончен") { vm.callEndText == "Звонок завершён" && peer.call?.status == "ended" }
        // Only after 2500 ms of looper time does vm.call become null, which lets the video call
        // below start.
        pass(2500)
        await("оверлей закрыт") { vm.call == null }

        click("Видео")
        await("видеозвонок у другого") { peer.call?.status == "ringing" && peer.call!!.video }
        peer.accept()
        await("соединение с камерой") { vm.callConnected && vm.callCamera && peer.media?.get("camera")?.jsonPrimitive?.boolean == true }
        vm.onBackground(); peer.close()
    }

    @Test
    fun incomingCallIsAnsweredThenTheNextIsDeclined() {
        val (vm, peer, chatId) = pair(2)
        // The peer dials this time, so this device receives the call as incoming.
        peer.dial(chatId)
        await("входящий") { vm.call != null }
        tap("Ответить")
        await("соединение") { vm.callConnected && vm.callEngine != null && "CONNECTED" in peer.states }
        peer.hangUp()
        await("звонок окончен") { vm.callEndText == "Звонок завершён" }
        pass(2500)
        await("оверлей закрыт") { vm.call == null }

        // The second call comes only after the first overlay closed, so the incoming screen has to
        // appear again.
        peer.dial(chatId)
        await("второй входящий") { vm.call != null }
        rule.onNodeWithText("Входящий звонок").assertExists()
        tap("Отклонить")
        // Declining clears vm.call on this device, and the server reports declined to the caller.
        await("отклонён") { vm.call == null && peer.call?.status == "declined" }
        vm.onBackground(); peer.close()
    }

    @Test
    fun speakerMuteCameraSwitchAndHangUpInACall() {
        val (vm, peer, chatId) = pair(3)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        connect(vm, peer, chatId)
        // The speaker is local only and is asserted at once; mute and camera are awaited because
        // they reach the peer as call.media.
        tap("Динамик")
        assertTrue(vm.callSpeaker)
        tap("Микрофон")
        await("без звука у другого") { vm.callMuted && peer.media?.get("muted")?.jsonPrimitive?.boolean == true }
        tap("Камера")
        await("камера у другого") { vm.callCamera && peer.media?.get("camera")?.jsonPrimitive?.boolean == true }
        // The engine starts on the front camera, and Повернуть switches it to the other one.
        assertTrue(vm.callEngine!!.frontCamera)
        tap("Повернуть")
        assertFalse(vm.callEngine!!.frontCamera)
        tap("Камера")
        await("камера выключена") { !vm.callCamera && peer.media?.get("camera")?.jsonPrimitive?.boolean == false }
        tap("Завершить")
        await("звонок окончен у обоих") { vm.callEndText == "Звонок завершён" && peer.call?.status == "ended" }
        vm.onBackground(); peer.close()
    }

    @Test
    fun screenIsSharedAfterTheSystemConsent() {
        val (vm, peer, chatId) = pair(4)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        connect(vm, peer, chatId)
        tap("Экран")
        // Экран asks the system for screen-capture consent through an activity result, and the
        // test answers with RESULT_OK and an empty data intent.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        // Захват начинается, когда сервис звонка в foreground и с типом mediaProjection.
        val app = RuntimeEnvironment.getApplication()
        // The manifest must request the media-projection foreground service permission and declare
        // CallService with that type; both are checked before the service runs.
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION in
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        assertTrue(app.packageManager.getServiceInfo(ComponentName(app, CallService::class.java), 0).foregroundServiceType and
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
        // The last started service carries the consent result, and sharing stays off until that
        // command is run.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        assertFalse(vm.callScreen)
        val controller = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        // After startCommand the service runs in the foreground with the media-projection type,
        // and only then may vm.callScreen turn on.
        assertTrue(controller.get().foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
        await("экран у другого") { vm.callScreen && peer.media?.get("screen")?.jsonPrimitive?.boolean == true }
        rule.onNodeWithText("📱 Собеседник видит ваш экран").assertExists()
        tap("Стоп")
        await("демонстрация окончена") { !vm.callScreen && peer.media?.get("screen")?.jsonPrimitive?.boolean == false }
        // Камера, включённая во время демонстрации, сменяет её: у видео один источник.
        tap("Экран")
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // The same controller takes the new intent as start id 2, as a second start of an already
        // running service.
        controller.withIntent(generateSequence { shadowOf(app).nextStartedService }.last()).startCommand(0, 2)
        await("экран снова") { vm.callScreen }
        tap("Камера")
        // The peer must also see screen = false once the camera takes over.
        await("камера вместо экрана") { vm.callCamera && !vm.callScreen && peer.media?.get("screen")?.jsonPrimitive?.boolean == false }
        vm.hangupCall()
        vm.onBackground(); peer.close()
    }

    @Test
    fun callsTabListsOnOpenFiltersMissedOpensTheChatAndCallsBack() {
        val (vm, peer, chatId) = pair(5)
        // The peer dials and hangs up before any answer, so the call ends as missed.
        peer.dial(chatId)
        await("входящий") { vm.call != null }
        peer.hangUp()
        await("пропущен") { vm.callEndText == "Пропущенный звонок" }
        pass(2500)
        vm.backFromChat()
        vm.tab = MainTab.Calls
        rule.waitForIdle()
        // Список приходит при открытии вкладки, без кнопки обновления.
        await("список звонков") { vm.recentCalls?.size == 1 }
        click("Пропущенные")
        // After the missed filter is chosen, a row labelled as missed must be shown.
        rule.onNodeWithText("Пропущенный", substring = true).assertExists()
        click("Борис")
        await("чат открыт") { vm.activeChatId == chatId }
        vm.backFromChat()
        // The call-back button is the clickable node inside the clickable Борис row; clicking the
        // row itself opens the chat, as checked just above.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasClickAction() and hasText("Борис"))).performClick()
        // The call back must be outgoing and ring the peer in the same chat.
        await("перезвонили") { vm.call?.outgoing == true && peer.call?.status == "ringing" && peer.call?.chatId == chatId }
        vm.hangupCall()
        vm.onBackground(); peer.close()
    }

    @Test
    fun channelStreamRunningBeforeTheChatOpensIsWatchedAsAListener() {
        val (vm, peer, _) = pair(7)
        // The peer owns the channel and starts the stream before this device joins or opens it.
        val channel = runBlocking { peer.api.createChannel("Эфир", "", "efir14") }
        peer.joinGroup(channel.id)
        // This device joins the channel by its handle through the API, not through the UI.
        runBlocking { vm.api.joinChannel("efir14") }
        vm.openChat(channel.id)
        await("баннер трансляции") { vm.gcalls[channel.id] != null }
        click("Смотреть")
        await("на трансляции") { vm.gcall != null && vm.gcPeerStates[peer.me.id] == "CONNECTED" }
        // Watching means joining as a listener: no microphone control, a header with one viewer,
        // and the server marks this user's participant entry as listener.
        assertTrue(vm.gcListener)
        rule.onNodeWithText("Трансляция · 👁 1").assertExists()
        rule.onNodeWithText("Микрофон").assertDoesNotExist()
        assertTrue(peer.participants(channel.id).single { it.userId == vm.me!!.id }.listener)
        vm.leaveGroupCall()
        vm.onBackground(); peer.close()
    }

    @Test
    fun inAGroupCallMicCameraGridMinimiseAndLeave() {
        val (vm, peer, _) = pair(8)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The peer creates the group with this device as a member and starts the call, so this
        // device meets a call that is already running.
        val group = runBlocking { peer.api.createGroup("Команда", listOf(vm.me!!.id)) }
        peer.joinGroup(group.id)
        vm.openChat(group.id)
        await("баннер звонка") { vm.gcalls[group.id] != null }
        click("Войти")
        await("в звонке") { vm.gcPeerStates[peer.me.id] == "CONNECTED" && "CONNECTED" in peer.states }
        // The header counts participants against a maximum of 8.
        rule.onNodeWithText("2 из 8 участников").assertExists()
        rule.onNodeWithText("Вы").assertExists()
        gcTap("Камера")
        gcTap("Микрофон")
        // Camera on and microphone off must both reach the server's flags for this user.
        await("флаги на сервере") { peer.participants(group.id).single { it.userId == vm.me!!.id }.let { !it.audio && it.video } }
        // Своё видео после смены состояния звонка идёт в показанный renderer.
        rule.waitForIdle()
        // The cast requires the sink target to be a View, and that View must still be attached
        // after recomposition.
        assertTrue((vm.gcEngine!!.localSink.target as View).isAttachedToWindow)
        gcTap("Повернуть")
        // System back during the group call minimises it instead of leaving.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        await("свёрнут") { vm.gcMinimized }
        // The engine reference is kept to prove that reopening reuses the same engine, with camera
        // and mute unchanged.
        val engine = vm.gcEngine
        click("Открыть")
        await("развёрнут") { !vm.gcMinimized }
        assertTrue(vm.gcEngine === engine && vm.gcCamera && vm.gcMuted)
        gcTap("Выйти")
        // After leaving, the server lists only the peer.
        await("вышел") { vm.gcall == null && peer.participants(group.id).map { it.userId } == listOf(peer.me.id) }
        vm.onBackground(); peer.close()
    }

    @Test
    fun groupCallStartedFromTheChatMenuIsJoinedByTheOther() {
        val (vm, peer, _) = pair(9)
        // This device creates the group, so it is the one that starts the call from the chat menu.
        val group = runBlocking { vm.api.createGroup("Созвон", listOf(peer.me.id)) }
        vm.openChat(group.id)
        await("группа") { vm.chats[group.id] != null }
        // «⋮» — кнопка в шапке справа от названия.
        tapBeside(rule.onNode(hasText("Созвон") and hasClickAction()), right = 22.dp)
        click("Видеочат")
        await("звонок начат") { vm.gcall != null }
        rule.onNodeWithText("1 из 8 участников").assertExists()
        // Before the peer joins, the server lists this user alone.
        assertEquals(listOf(vm.me!!.id), peer.participants(group.id).map { it.userId })
        peer.joinGroup(group.id)
        await("другой в звонке") { vm.gcPeerStates[peer.me.id] == "CONNECTED" && vm.gcall?.participants?.size == 2 }
        rule.onNodeWithText("2 из 8 участников").assertExists()
        // The one-to-one call field stays empty while the group call runs.
        assertNull(vm.call)
        vm.leaveGroupCall()
        vm.onBackground(); peer.close()
    }
}
