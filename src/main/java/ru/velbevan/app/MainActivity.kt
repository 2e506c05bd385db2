package ru.velbevan.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import java.time.LocalTime
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import ru.velbevan.app.ui.AppLinks
import ru.velbevan.push.PushTransport
import ru.velbevan.app.ui.ChatLook
import ru.velbevan.app.ui.SvoiTheme
import ru.velbevan.app.ui.currentPalette
import ru.velbevan.app.ui.themedPalette

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Статус батареи: пишет AppSettings.batteryPct/charging при каждом
    // изменении заряда или подключения зарядки.
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Integer percent: level 45 on scale 50 gives 90. A missing level (-1) or a zero scale
            // leaves the previous batteryPct unchanged.
            if (level >= 0 && scale > 0) AppSettings.batteryPct = level * 100 / scale
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            AppSettings.charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        ChatLook.load(this)  // тема/фон переписки
        AppSettings.load(this)  // настройки приложения
        I18n.init(this)  // язык интерфейса
        // Счётчик трафика: загрузки картинок Coil идут через OkHttp
        // с его сетевым интерсептором.
        Traffic.init(this)
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient { OkHttpClient.Builder().addNetworkInterceptor(Traffic.interceptor).build() }
                .components {
                    // ImageDecoder exists only from API 28, so older devices decode GIFs with
                    // GifDecoder.
                    if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
                    else add(GifDecoder.Factory())
                }
                .build()
        )

        // Батарея: стартовое значение сразу + подписка на дальнейшие изменения.
        val sticky = ContextCompat.registerReceiver(
            this, batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // For ACTION_BATTERY_CHANGED, registration returns the last sticky broadcast, so the
        // current charge is applied at once instead of waiting for the next change.
        sticky?.let { batteryReceiver.onReceive(this, it) }

        // Push: канал уведомлений + разрешение Android 13.
        Push.ensureChannel(this)
        PushTransport.register(this)  // токен пушей (stubs/push: замена транспорта)
        // Каналы уведомлений для звонков.
        CallService.ensureChannels(this)
        // The runtime notification permission exists only from API 33. The result is not used.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        handleIntent(intent.takeIf { savedInstanceState == null })  // интент холодного старта, не при пересоздании
        // Планируем фоновый UpdateWorker.
        UpdateWorker.schedule(applicationContext)

        setContent {
            val restart = vm.restartApp
            LaunchedEffect(restart) { restart?.let { restartForAccount(it) } }  // смена аккаунта → перезапуск
            // Minutes since midnight: 13:45 gives 825.
            fun nowMin(): Int { val n = LocalTime.now(); return n.hour * 60 + n.minute }
            // 'schedule': текущая минута суток, перепроверка раз в минуту.
            var minOfDay by remember { mutableIntStateOf(nowMin()) }
            LaunchedEffect(vm.themeMode) {
                // The loop ends once the mode leaves "schedule". Because the effect is keyed on
                // themeMode, it restarts when the mode changes back.
                while (vm.themeMode == "schedule") {
                    minOfDay = nowMin()
                    delay(60_000L)
                }
            }
            val dark = when (vm.themeMode) {
                "schedule" -> ChatLook.isNight(minOfDay)
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()  // прочий режим → как в системе
            }
            // Чтение состояния темы/фона — палитра пересчитывается при их смене.
            ChatLook.theme; ChatLook.wallColor; ChatLook.uiStyle.length; ChatLook.uiStyle.hashCode()
            // The ChatLook reads above make this composition depend on them, so the palette is
            // rebuilt whenever theme, wallpaper or style changes.
            currentPalette.value = themedPalette(dark)
            // Цвет иконок системных полос (статус и навигация) — по текущей теме.
            LaunchedEffect(dark) {
                // The light style makes both scrims transparent, matching the transparent dark
                // style.
                val style = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            SvoiTheme {
                AppRoot(vm)
            }
        }
    }

    override fun onDestroy() {
        // Unregistering a receiver that is not registered throws, so the failure is swallowed.
        runCatching { unregisterReceiver(batteryReceiver) }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Set on every call, including a null intent, so in-chat links always route to this
        // activity's view model.
        AppLinks.handler = { vm.openAppLink(it) }  // ссылки приложения из переписки
        if (intent == null) return
        if (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // dedupe: шарят часто подзаголовок == тексту + дублируют ссылку.
            val sub = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            val raw = intent.getStringExtra(Intent.EXTRA_TEXT)
            // Текст уже содержит subject — не дублируем.
            val dedupSub = sub?.takeIf { s -> raw?.contains(s) != true }
            val text = listOfNotNull(dedupSub, raw).joinToString("\n")
            val uris = if (intent.action == Intent.ACTION_SEND_MULTIPLE)
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            else listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            if (text.isNotBlank() || uris.isNotEmpty()) {
                // At most ten attachments are passed on; extra URIs are dropped.
                vm.pendingShare = AppViewModel.ShareData(text, uris.take(10))
            }
            return
        }
        // Диплинк velbevan://login (вход по QR).
        intent.data?.let {
            if (it.scheme == "velbevan" && it.host == "login") {
                vm.onQrScanned(it.toString()); return
            }
        }
        // Инвайт: /app/join/<код>.
        intent.data?.let {
            val segs = it.pathSegments
            val code = when {
                // The host is ignored. "/app/join/abc" has segments ["app","join","abc"] and gives
                // code "abc"; "/app/c/news" gives "c:news".
                segs.size >= 3 && segs[0] == "app" && segs[1] == "join" -> segs[2]
                // Публичная ссылка канала/группы: /app/c/<handle> → код с префиксом c:.
                segs.size >= 3 && segs[0] == "app" && segs[1] == "c" -> "c:" + segs[2]
                else -> null
            }
            if (code != null) { vm.openInvite(code); return }
            // Прочие ссылки приложения.
            if (vm.openAppLink(it)) return
        }
        // Пуш об истории → открыть истории.
        val pushChat = intent.getIntExtra("open_story", 0)
        if (pushChat > 0) {
            vm.openStoriesFromPush(pushChat); return
        }
        val pushUid = intent.getIntExtra("open_user", 0)
        if (pushUid > 0) {
            // Пуш ЛС → сразу к диалогу.
            vm.openChatWith(pushUid)
            return
        }
        // Пуш об обновлении → установка.
        if (intent.getBooleanExtra("install_update", false)) {
            vm.installFromNotification(); return
        }
        if (intent.getBooleanExtra("open_call", false)) {
            // Тап по уведомлению звонка — проверяем, есть ли активный звонок.
            vm.checkActiveCall()
            return
        }
        // Переключение аккаунта по тапу на уведомление неактивного аккаунта.
        val switchUid = intent.getIntExtra("switch_uid", 0)
        // switch_uid is handled after the other extras, and each earlier match returns first, so
        // only one action runs per intent.
        if (switchUid > 0) {
            // Удаляем маркер, чтобы повторный новый intent не сработал ещё раз.
            intent.removeExtra("switch_uid")
            // chat_id из уведомления, если есть.
            val chat = intent.extras?.getString("chat_id")
            vm.switchAccountById(switchUid, chat?.toIntOrNull())
            return
        }
        val chat = intent.extras?.getString("chat_id")
        // A chat_id that is not numeric is ignored.
        chat?.toIntOrNull()?.let { vm.openFromNotification(it) }
    }

    // Перезапуск активности в новой задаче; chat_id — чат, который открыть после рестарта.
    private fun restartForAccount(chat: Int) {
        val intent = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        // Only a positive id is passed. The new task's cold-start handleIntent then reaches the
        // chat_id branch at the end.
        if (chat > 0) intent.putExtra("chat_id", chat.toString())
        startActivity(intent)
        finish()
        // Called after startActivity and finish so the switch to the new task runs without a
        // transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onStart() { super.onStart(); vm.onForeground() }
    override fun onStop() { super.onStop(); vm.onBackground() }
}
