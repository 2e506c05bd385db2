/*
 * Holds the app's notification, call, auto-download, gallery, power-saving and folder-tag settings
 * as Compose state, so UI that reads them recomposes when they change. load must run once with a
 * Context before the first setter call: it opens the preferences file and fills every field from
 * it. Each setter updates the in-memory value first and then writes the same key back through put.
 * Derived getters such as powerSaving, currentAuto and callDataSaving combine the stored values
 * with live battery and network conditions, and the auto-download checks read the active network
 * each time they are called.
 */
package ru.velbevan.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// === Self-contained настройки уведомлений и сохранения файлов ===
// Всё сохраняется в SharedPreferences "velbevan_settings" и работает ОФЛАЙН,
// не зависит от соединения с сервером.
//   • inApp*    — «В приложении»: звук / вибрация / всплывающее окно / предпросмотр
//   • chatSound — звук в чате
//   • badge*    — «Бейдж счётчика у иконки приложения»
//   • repeatMin — «Повтор уведомлений»
//   • callVibrate / callRingtone — вибрация и рингтон входящего звонка
//   • auto{Mobile,Wifi,Roaming} — «Автозагрузка», по типу сети
//   • saveGallery* — «Сохранять входящие в галерею»
object AppSettings {

    /**
     * Assigned only in load; put checks isInitialized so a setter called before load still changes
     * the in-memory value but skips persisting it.
     */
    private lateinit var p: SharedPreferences
    /**
     * Non-null once load has run, so it serves both as the already-loaded flag and as the default
     * Context that network uses.
     */
    private var app: Context? = null

    // «В приложении»
    var inAppSound by mutableStateOf(true);    private set
    var inAppVibrate by mutableStateOf(true);  private set
    var inAppPopup by mutableStateOf(true);    private set
    var inAppPreview by mutableStateOf(true);  private set
    var chatSound by mutableStateOf(true);     private set

    // Бейдж и повтор
    var badgeShow by mutableStateOf(true);      private set
    var badgeMuted by mutableStateOf(false);    private set
    var badgeMessages by mutableStateOf(true);  private set
    // Повтор уведомлений: 0=выкл, иначе минуты
    var repeatMinutes by mutableIntStateOf(0);   private set
    /**
     * Stores the raw minute count unchanged; repeatLabel turns it into text for display.
     */
    fun setRepeat(min: Int) { repeatMinutes = min; put("repeat_min", min) }

    // Рингтон/вибрация звонка
    var callVibrate by mutableStateOf("default"); private set
    /**
     * Null means no ringtone is stored; changeCallRingtone(null) removes the key, so the next load
     * yields null again.
     */
    var callRingtone by mutableStateOf<String?>(null); private set

    // Автозагрузка
    var autoMobile by mutableStateOf(AutoDl.MOBILE); private set
    var autoWifi by mutableStateOf(AutoDl.WIFI);     private set
    var autoRoaming by mutableStateOf(AutoDl.ROAMING); private set
    /**
     * These switches are kept apart from the AutoDl profiles, so turning a network type off keeps
     * its profile; while a switch is off, currentAuto returns null for that network.
     */
    var autoMobileOn by mutableStateOf(true); private set
    var autoWifiOn by mutableStateOf(true);   private set
    var autoRoamingOn by mutableStateOf(true); private set

    // Сохранение в галерею
    var saveGalleryPrivate by mutableStateOf(false);   private set
    var saveGalleryGroups by mutableStateOf(false);    private set
    var saveGalleryChannels by mutableStateOf(false);  private set

    /**
     * Read from and written to the preferences file here, default true; no logic in this object
     * depends on it.
     */
    var streaming by mutableStateOf(true);          private set
    /**
     * Compared as a plain string in callDataSaving; any value other than the three named there
     * counts as never.
     */
    var callSaver by mutableStateOf("roaming");     private set   // roaming | mobile | always | never

    // Режим экономии энергии (0=выкл, 1..9=авто ниже N×5% заряда, 10=всегда).
    // Подчинены главному уровню: chat/call/autoplay/smooth — каждый по отдельности.
    var powerLevel by mutableIntStateOf(2);  private set   // порог авто 10%
    /**
     * Each ps flag is user intent only; the public getters below AND it with !powerSaving, so a
     * true flag still yields false while saving is active.
     */
    var psChatAnim by mutableStateOf(true);      private set
    var psCallAnim by mutableStateOf(true);      private set
    var psAutoplay by mutableStateOf(true);      private set
    var psSmooth by mutableStateOf(true);        private set
    var psStickers by mutableStateOf(true);      private set
    // Заряд батареи — для порога «авто»
    var batteryPct by mutableIntStateOf(100)
    /**
     * batteryPct and charging have public setters and are never persisted; they are only read by
     * powerSaving and must be fed from outside to stay current.
     */
    var charging by mutableStateOf(false)
    // Показ тегов папок.
    var folderTags by mutableStateOf(false);        private set

    /**
     * Reads every key with the same default the field declares, so a fresh install shows the
     * defaults without writing anything.
     */
    fun load(ctx: Context) {
        if (app != null) return   // идемпотентно: повторный вызов не перезатирает изменения
        app = ctx.applicationContext
        // The application context is used so this process-wide object does not keep an Activity
        // alive.
        p = ctx.applicationContext.getSharedPreferences("velbevan_settings", Context.MODE_PRIVATE)
        inAppSound = p.getBoolean("ia_sound", true)
        inAppVibrate = p.getBoolean("ia_vibrate", true)
        inAppPopup = p.getBoolean("ia_popup", true)
        inAppPreview = p.getBoolean("ia_preview", true)
        chatSound = p.getBoolean("chat_sound", true)
        badgeShow = p.getBoolean("badge_show", true)
        badgeMuted = p.getBoolean("badge_muted", false)
        badgeMessages = p.getBoolean("badge_messages", true)
        repeatMinutes = p.getInt("repeat_min", 0)
        callVibrate = p.getString("call_vibrate", "default") ?: "default"
        // contains is checked first so that an absent key maps to null rather than to whatever
        // getString returns.
        callRingtone = if (p.contains("call_ringtone")) p.getString("call_ringtone", null) else null
        // The stored encoded string is turned back into a profile, with the per-network constant
        // passed as the fallback.
        autoMobile = AutoDl.decode(p.getString("auto_mobile", null), AutoDl.MOBILE)
        autoWifi = AutoDl.decode(p.getString("auto_wifi", null), AutoDl.WIFI)
        autoRoaming = AutoDl.decode(p.getString("auto_roaming", null), AutoDl.ROAMING)
        autoMobileOn = p.getBoolean("auto_mobile_on", true)
        autoWifiOn = p.getBoolean("auto_wifi_on", true)
        autoRoamingOn = p.getBoolean("auto_roaming_on", true)
        saveGalleryPrivate = p.getBoolean("gal_private", false)
        saveGalleryGroups = p.getBoolean("gal_groups", false)
        saveGalleryChannels = p.getBoolean("gal_channels", false)
        streaming = p.getBoolean("streaming", true)
        callSaver = p.getString("call_saver", "roaming") ?: "roaming"
        powerLevel = p.getInt("power_level", 2)
        psChatAnim = p.getBoolean("ps_chat", true)
        psCallAnim = p.getBoolean("ps_call", true)
        psAutoplay = p.getBoolean("ps_autoplay", true)
        psSmooth = p.getBoolean("ps_smooth", true)
        psStickers = p.getBoolean("ps_stickers", true)
        folderTags = p.getBoolean("folder_tags", false)
    }

    /**
     * Null removes the key, Boolean and Int keep their types, and anything else is stored as its
     * toString; AutoDl values arrive here already encoded as strings.
     */
    private fun put(key: String, v: Any?) {
        if (!this::p.isInitialized) return
        // apply commits asynchronously, so the in-memory field, set just before, is what readers
        // see immediately.
        p.edit().apply {
            when (v) {
                null -> remove(key)
                is Boolean -> putBoolean(key, v)
                is Int -> putInt(key, v)
                else -> putString(key, v.toString())
            }
        }.apply()
    }

    // ── «В приложении» ─────────────────────────────────────────────────────
    fun setInApp(
        sound: Boolean? = null, vibrate: Boolean? = null,
        popup: Boolean? = null, preview: Boolean? = null, chat: Boolean? = null,
    ) {
        // A null argument leaves that setting untouched, so callers pass only what changed, e.g.
        // setInApp(popup = false) writes just ia_popup.
        sound?.let { inAppSound = it; put("ia_sound", it) }
        vibrate?.let { inAppVibrate = it; put("ia_vibrate", it) }
        popup?.let { inAppPopup = it; put("ia_popup", it) }
        preview?.let { inAppPreview = it; put("ia_preview", it) }
        chat?.let { chatSound = it; put("chat_sound", it) }
    }

    // ── Бейдж счётчика + повтор ─────────────────────────────────────────────
    fun setBadge(show: Boolean? = null, muted: Boolean? = null, messages: Boolean? = null) {
        show?.let { badgeShow = it; put("badge_show", it) }
        muted?.let { badgeMuted = it; put("badge_muted", it) }
        messages?.let { badgeMessages = it; put("badge_messages", it) }
    }

    // ── Звонок ─────────────────────────────────────────────────────────────
    fun changeCallVibrate(v: String) { callVibrate = v; put("call_vibrate", v) }
    /**
     * Passing null clears the stored ringtone by removing its key instead of storing an empty
     * value.
     */
    fun changeCallRingtone(uri: String?) {
        callRingtone = uri
        if (uri == null) put("call_ringtone", null) else p.edit().putString("call_ringtone", uri).apply()
    }

    // ── Автозагрузка по сетям ───────────────────────────────────────────────
    fun setAuto(kind: String, dl: AutoDl? = null, on: Boolean? = null) {
        // Any kind other than mobile, wifi or roaming changes nothing and writes nothing.
        when (kind) {
            "mobile" -> { dl?.let { autoMobile = it; put("auto_mobile", it.encode()) };
                          on?.let { autoMobileOn = it; put("auto_mobile_on", it) } }
            "wifi"   -> { dl?.let { autoWifi = it; put("auto_wifi", it.encode()) };
                          on?.let { autoWifiOn = it; put("auto_wifi_on", it) } }
            "roaming"-> { dl?.let { autoRoaming = it; put("auto_roaming", it.encode()) };
                          on?.let { autoRoamingOn = it; put("auto_roaming_on", it) } }
        }
    }
    /**
     * Restores each network's default profile and turns all three switches back on, writing six
     * keys in total.
     */
    fun resetAuto() {
        setAuto("mobile", AutoDl.MOBILE, true); setAuto("wifi", AutoDl.WIFI, true); setAuto("roaming", AutoDl.ROAMING, true)
    }

    // ── Сохранение в галерею ─────────────────────────────────────────────────
    fun setGallery(b: Boolean? = null, groups: Boolean? = null, channels: Boolean? = null) {
        b?.let { saveGalleryPrivate = it; put("gal_private", it) }
        groups?.let { saveGalleryGroups = it; put("gal_groups", it) }
        channels?.let { saveGalleryChannels = it; put("gal_channels", it) }
    }

    fun changeStreaming(on: Boolean) { streaming = on; put("streaming", on) }
    fun changeCallSaver(v: String) { callSaver = v; put("call_saver", v) }
    fun changeFolderTags(on: Boolean) { folderTags = on; put("folder_tags", on) }

    // ── Энергосбережение (главный уровень + 5 подчинённых флагов) ──
    /** Включена ли экономия сейчас (с учётом уровня и текущего заряда). */
    val powerSaving: Boolean
        get() = when {
            // Level 0 never saves and level 10 always does; otherwise charging disables it, and
            // below that the threshold is level × 5, e.g. level 2 at 9% battery gives 9 < 10, so
            // saving is on.
            powerLevel == 0 -> false
            powerLevel == 10 -> true
            charging -> false
            else -> batteryPct < powerLevel * 5
        }
    /**
     * Recomputed on every read, so a battery change pushed into batteryPct is reflected without
     * any setter call.
     */
    val chatAnimations: Boolean get() = psChatAnim && !powerSaving
    val callAnimations: Boolean get() = psCallAnim && !powerSaving
    val autoplayVideo:  Boolean get() = psAutoplay && !powerSaving
    val smoothTransitions: Boolean get() = psSmooth && !powerSaving
    /** В режиме экономии анимированные эмодзи статичны. */
    val emojiAnimations: Boolean get() = psStickers && !powerSaving
    /**
     * The level is clamped before storing, e.g. 15 becomes 10 and -3 becomes 0, so powerSaving
     * only ever sees 0..10.
     */
    fun setPower(level: Int? = null, chat: Boolean? = null, call: Boolean? = null,
                 autoplay: Boolean? = null, smooth: Boolean? = null, stickers: Boolean? = null) {
        stickers?.let { psStickers = it; put("ps_stickers", it) }
        level?.let { powerLevel = it.coerceIn(0, 10); put("power_level", powerLevel) }
        chat?.let { psChatAnim = it; put("ps_chat", it) }
        call?.let { psCallAnim = it; put("ps_call", it) }
        autoplay?.let { psAutoplay = it; put("ps_autoplay", it) }
        smooth?.let { psSmooth = it; put("ps_smooth", it) }
    }

    // ── Логика: тип сети + что автозагружать/сохранять ──
    fun network(ctx: Context? = app): String {
        // With no Context or no ConnectivityManager the result falls back to wifi, but when there
        // is no active network it returns none, which disables auto-download.
        val c = ctx ?: return "wifi"
        val cm = c.getSystemService(ConnectivityManager::class.java) ?: return "wifi"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            // Wi-Fi and Ethernet are tested first, so roaming is only considered for other
            // transports, such as cellular.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wifi"
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) -> "roaming"
            else -> "mobile"
        }
    }
    /**
     * Picks the profile for the current network and returns null when there is no network or that
     * network's switch is off.
     */
    fun currentAuto(): AutoDl? = when (network()) {
        "none" -> null
        "wifi" -> if (autoWifiOn) autoWifi else null
        "roaming" -> if (autoRoamingOn) autoRoaming else null
        else -> if (autoMobileOn) autoMobile else null
    }
    /** Фото всегда, если включено фото для текущей сети. */
    fun autoPhoto(): Boolean = currentAuto()?.photo == true
    /**
     * Size is in bytes and the limit in megabytes, e.g. videoMb = 10 allows up to 10 × 1048576 =
     * 10,485,760 bytes; a null profile gives false.
     */
    fun autoVideo(size: Long): Boolean = currentAuto()?.let { it.video && size <= it.videoMb * 1048576L } == true
    /**
     * Same byte comparison as autoVideo, using the files flag and filesMb limit.
     */
    fun autoFile(size: Long): Boolean = currentAuto()?.let { it.files && size <= it.filesMb * 1048576L } == true
    /** Экономить данные в звонке по режиму (roaming/mobile/always/never). */
    fun callDataSaving(): Boolean = when (callSaver) {
        "always" -> true; "mobile" -> network() != "wifi"; "roaming" -> network() == "roaming"; else -> false
    }

    /** Подпись интервала повтора. */
    fun repeatLabel(min: Int = repeatMinutes): String = when {
        // Values of 60 and above use integer division, so 90 minutes is labelled as 1 hour.
        min == 0 -> "Выкл."
        min in 1..59 -> "$min мин"
        else -> "${min / 60} ч"
    }
}
