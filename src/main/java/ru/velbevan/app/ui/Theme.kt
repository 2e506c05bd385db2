/*
 * Builds the app's colour palette and Material theme from the accent, wallpaper colour and chat
 * style held in ChatLook, and keeps a few shared visual constants. themedPalette turns those
 * settings into a Palette for the dark or light case. currentPalette keeps the result in Compose
 * state, so composables that read it recompose when a new palette is assigned. SvoiTheme,
 * accentGradient and the OnSurface getters read C on every access instead of caching a value.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Текущая палитра; MainActivity пересобирает её при смене темы, акцента и обоев. */
val currentPalette = mutableStateOf(themedPalette(true))

/** Палитра для тёмной или светлой темы из акцента, цвета обоев и стиля [ChatLook]. */
fun themedPalette(dark: Boolean): Palette {
    // Every setting is read fresh on each call, so the palette changes only when this function
    // runs again.
    val a = ChatLook.accent
    val accent = if (dark) a.accentDark else a.accentLight
    val accentText = if (dark) a.accentTextDark else a.accentTextLight
    // The wallpaper index is clamped into the list, so a stale or out-of-range saved value still
    // picks an entry: 9 with five entries gives index 4. The list must not be empty, because
    // coerceIn(0, -1) throws. Dark palettes use the pair's first colour and light palettes use its
    // second.
    val wall = wallColors[ChatLook.wallColor.coerceIn(0, wallColors.size - 1)]
    // Outgoing bubbles run from outFrom to outTo. With any style other than svoi, both ends are
    // the same colour, so the pair describes a flat colour.
    val outFrom = if (dark) a.darkFrom else a.lightFrom
    // Стиль «svoi» — пузыри с градиентом, остальные стили — плоские.
    val outTo = if (ChatLook.uiStyle == "svoi") (if (dark) a.darkTo else a.lightTo) else outFrom
    // Only accent, accentText, the outgoing bubble colours, chatBg and the accent-tinted alphas
    // depend on settings; every other entry is a fixed colour for each mode.
    return if (dark) Palette(
        dark = true, screen = Color(0xFF0B111B), bg = Color(0xFF101826), card = Color(0xFF172130),
        cardHigh = Color(0xFF1F2B3D), text = Color(0xFFEFF3F8), muted = Color(0xFF8B97A8),
        accent = accent, accentText = accentText, hair = Color(0xFF263245),
        field = Color(0xFF1A2434), segment = Color(0xFF172130), segmentSel = Color(0xFF2A3850),
        navBar = Color(0xFF141D2B), navSel = accent.copy(alpha = 0.18f),
        badge = accent, badgeMuted = Color(0xFF4A5566),
        chatBg = wall.first, chatPattern = accent.copy(alpha = 0.13f),
        bubbleIn = Color(0xFF1C2738), bubbleOut = outFrom, inText = Color(0xFFEFF3F8), outText = Color.White,
        inMeta = Color(0xFF8B97A8), outMeta = Color.White.copy(alpha = 0.7f), outAccent = Color.White,
        onOutAccent = outFrom, danger = Color(0xFFFF5A5F), online = Color(0xFF34C759),
        chip = Color.White.copy(alpha = 0.12f), chipText = Color(0xFFEFF3F8),
        bubbleOutEnd = outTo, bubbleInEnd = Color(0xFF1C2738),
        bubbleInBorder = Color(0xFF263245), bubbleOutBorder = Color.Transparent,
    ) else Palette(
        dark = false, screen = Color(0xFFF1F3F7), bg = Color.White, card = Color.White,
        cardHigh = Color(0xFFF4F6FA), text = Color(0xFF0F1722), muted = Color(0xFF7A8594),
        accent = accent, accentText = accentText, hair = Color(0xFFE3E7ED),
        field = Color(0xFFF0F2F6), segment = Color(0xFFE9ECF1), segmentSel = Color.White,
        navBar = Color.White, navSel = accent.copy(alpha = 0.12f),
        badge = accent, badgeMuted = Color(0xFFB0B8C4),
        chatBg = wall.second, chatPattern = accent.copy(alpha = 0.14f),
        bubbleIn = Color.White, bubbleOut = outFrom, inText = Color(0xFF0F1722), outText = Color.White,
        inMeta = Color(0xFF7A8594), outMeta = Color.White.copy(alpha = 0.75f), outAccent = Color.White,
        onOutAccent = outFrom, danger = Color(0xFFE5484D), online = Color(0xFF2EB84F),
        chip = Color.Black.copy(alpha = 0.06f), chipText = Color(0xFF0F1722),
        bubbleOutEnd = outTo, bubbleInEnd = Color.White,
        bubbleInBorder = Color(0xFFE3E7ED), bubbleOutBorder = Color.Transparent,
    )
}

/** Градиент акцента для кнопок и колец. */
val accentGradient: Brush
    get() {
        // The brush is rebuilt on every read, so it follows the current accent and C.isDark
        // without caching.
        val a = ChatLook.accent
        return Brush.linearGradient(if (C.isDark) listOf(a.darkFrom, a.darkTo) else listOf(a.lightFrom, a.lightTo))
    }

@Composable
fun SvoiTheme(content: @Composable () -> Unit) {
    // Both branches map the same roles. Choosing darkColorScheme or lightColorScheme changes only
    // the Material defaults for roles not set here.
    val scheme = if (C.isDark) darkColorScheme(
        primary = C.accent, onPrimary = Color.White, background = C.bg, onBackground = C.text,
        surface = C.card, onSurface = C.text, onSurfaceVariant = C.muted, error = C.danger,
    ) else lightColorScheme(
        primary = C.accent, onPrimary = Color.White, background = C.bg, onBackground = C.text,
        surface = C.card, onSurface = C.text, onSurfaceVariant = C.muted, error = C.danger,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * These are getters rather than stored values, so each access returns C.text or C.muted as it is
 * at that moment.
 */
val OnSurface: Color get() = C.text
val OnSurfaceVariant: Color get() = C.muted

/** Кольцо непросмотренных историй и историй для близких друзей. */
val RingUnseen: Brush get() = accentGradient
/**
 * Unlike RingUnseen, this gradient is fixed and does not follow the accent or the theme.
 */
val RingClose: Brush get() = Brush.linearGradient(listOf(Color(0xFF5BD66F), Color(0xFF1FAF6E)))

/** Отступ снизу под плавающую панель вкладок. */
val navSpace = 84.dp

/** Градиенты аватаров без фото: (верх, низ). */
val avatarGradients = listOf(
    Color(0xFFFF8A80) to Color(0xFFE5484D),
    Color(0xFFFFC46B) to Color(0xFFF38A2C),
    Color(0xFFB39DFF) to Color(0xFF7A4FE6),
    Color(0xFF7EE0A1) to Color(0xFF2EB84F),
    Color(0xFF7FDBFF) to Color(0xFF1597C9),
    Color(0xFF82B4FF) to Color(0xFF2A6FE0),
    Color(0xFFFF9CC8) to Color(0xFFE85C9A),
)

/** Цвет имени в профиле по User.color. */
val profileColors = mapOf(
    "red" to Color(0xFFE5484D), "orange" to Color(0xFFF38A2C), "violet" to Color(0xFF8C66F2),
    "green" to Color(0xFF2EB84F), "cyan" to Color(0xFF1FB6CF), "blue" to Color(0xFF2A8CF0),
    "pink" to Color(0xFFE85C9A),
)

val quickReactions = listOf("👍", "❤️", "😂", "🔥", "😮", "😢", "👎", "🎉")

/** Подписи режимов темы (AppViewModel.themeMode). */
val themeLabels = mapOf(
    "system" to "Как в системе", "light" to "Светлая", "dark" to "Тёмная", "schedule" to "По расписанию",
)
