/*
 * Keeps the chat appearance and behaviour settings as Compose snapshot state, so composables that
 * read a property recompose when it changes. load fills every persisted property from the private
 * SharedPreferences file "velbevan_look"; until it runs, the initial values stand. Each setter
 * first changes the in-memory state and then queues an asynchronous write with apply. photoVersion
 * lives only in memory and changes only through photoChanged.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

object ChatLook {
    var textSize by mutableFloatStateOf(16f)
        private set
    var corners by mutableIntStateOf(17)
        private set
    /**
     * Index into accentThemes; setTheme stores it unchecked, and accent clamps it when it is read.
     */
    var theme by mutableIntStateOf(0)
        private set
    var pattern by mutableStateOf(WallPattern.Doodles)
        private set
    var wallColor by mutableIntStateOf(0)
        private set
    var threeLines by mutableStateOf(false)
        private set
    var swipe by mutableStateOf("pin")
        private set
    var inAppBrowser by mutableStateOf(true)
        private set
    // Отправка по Enter.
    var sendByEnter by mutableStateOf(false)
        private set
    // Ночной интервал в минутах от начала суток.
    var nightFrom by mutableIntStateOf(22 * 60)
        private set
    var nightTo by mutableIntStateOf(7 * 60)
        private set
    // Стиль интерфейса: "svoi", "max" или "telegram".
    var uiStyle by mutableStateOf("svoi")
        private set
    // Большие эмодзи.
    var bigEmoji by mutableStateOf(true)
        private set
    // Размытие фона чата (обои).
    var wallBlur by mutableStateOf(false)
        private set
    /**
     * Counter that composables read to notice a changed photo; it is not saved, so it starts at 0
     * in every process.
     */
    var photoVersion by mutableIntStateOf(0)
        private set

    /**
     * Exact string match: any other uiStyle value counts as neither max nor telegram.
     */
    fun isMax(): Boolean = uiStyle == "max"

    fun isTelegram(): Boolean = uiStyle == "telegram"

    /**
     * Clamps a stored index that is out of range: with five themes, theme 9 gives index 4 and -1
     * gives index 0.
     */
    val accent: AccentTheme get() = accentThemes[theme.coerceIn(0, accentThemes.size - 1)]

    /**
     * The defaults here repeat the property initialisers, so a missing key leaves the same value a
     * fresh start would have.
     */
    fun load(ctx: Context) {
        val p = prefs(ctx)
        textSize = p.getFloat("text_size", 16f)
        corners = p.getInt("corners", 17)
        theme = p.getInt("theme", 0)
        // A stored name that no longer matches a WallPattern constant makes valueOf throw, and
        // runCatching turns that into Doodles.
        pattern = runCatching { WallPattern.valueOf(p.getString("pattern", WallPattern.Doodles.name)!!) }.getOrDefault(WallPattern.Doodles)
        wallColor = p.getInt("wall_color", 0)
        threeLines = p.getBoolean("three_lines", false)
        swipe = p.getString("swipe", "pin") ?: "pin"
        inAppBrowser = p.getBoolean("in_app_browser", true)
        sendByEnter = p.getBoolean("send_by_enter", false)
        nightFrom = p.getInt("night_from", 22 * 60)
        nightTo = p.getInt("night_to", 7 * 60)
        bigEmoji = p.getBoolean("big_emoji", true)
        uiStyle = p.getString("ui_style", "svoi") ?: "svoi"
        wallBlur = p.getBoolean("wall_blur", false)
    }

    /**
     * Minutes since midnight. When nightFrom is after nightTo, the interval wraps midnight: with
     * 1320 to 420, 1380 (23:00) and 180 (03:00) are night and 720 is not. Equal bounds never count
     * as night.
     */
    fun isNight(minutes: Int): Boolean =
        if (nightFrom <= nightTo) minutes >= nightFrom && minutes < nightTo
        else minutes >= nightFrom || minutes < nightTo

    /**
     * Writes both bounds in one edit, so they are saved together; the values are not checked
     * against the 0 to 1439 range of a day.
     */
    fun setNight(ctx: Context, from: Int, to: Int) {
        nightFrom = from; nightTo = to
        prefs(ctx).edit().putInt("night_from", from).putInt("night_to", to).apply()
    }
    fun setUiStyle(ctx: Context, v: String) { uiStyle = v; prefs(ctx).edit().putString("ui_style", v).apply() }
    fun setBigEmoji(ctx: Context, v: Boolean) { bigEmoji = v; prefs(ctx).edit().putBoolean("big_emoji", v).apply() }
    fun setWallBlur(ctx: Context, v: Boolean) { wallBlur = v; prefs(ctx).edit().putBoolean("wall_blur", v).apply() }
    fun setTextSize(ctx: Context, v: Float) { textSize = v; prefs(ctx).edit().putFloat("text_size", v).apply() }
    fun setCorners(ctx: Context, v: Int) { corners = v; prefs(ctx).edit().putInt("corners", v).apply() }
    fun setTheme(ctx: Context, v: Int) { theme = v; prefs(ctx).edit().putInt("theme", v).apply() }
    fun setPattern(ctx: Context, v: WallPattern) { pattern = v; prefs(ctx).edit().putString("pattern", v.name).apply() }
    fun setWallColor(ctx: Context, v: Int) { wallColor = v; prefs(ctx).edit().putInt("wall_color", v).apply() }
    fun setThreeLines(ctx: Context, v: Boolean) { threeLines = v; prefs(ctx).edit().putBoolean("three_lines", v).apply() }
    fun setSwipe(ctx: Context, v: String) { swipe = v; prefs(ctx).edit().putString("swipe", v).apply() }
    fun setInAppBrowser(ctx: Context, v: Boolean) { inAppBrowser = v; prefs(ctx).edit().putBoolean("in_app_browser", v).apply() }
    fun setSendByEnter(ctx: Context, v: Boolean) { sendByEnter = v; prefs(ctx).edit().putBoolean("send_by_enter", v).apply() }
    fun photoChanged() { photoVersion++ }

    /**
     * Only builds the path in the app's internal files directory; it neither creates nor checks
     * the file.
     */
    fun wallpaperFile(ctx: Context): File = File(ctx.filesDir, "wallpaper.jpg")

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("velbevan_look", Context.MODE_PRIVATE)
}
