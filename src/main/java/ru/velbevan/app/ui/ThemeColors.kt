/*
 * Named UI colors for screens. Every getter except the fixed Cyan and Green reads the palette
 * again on each access, so it returns whatever palette is current at that moment. Several names
 * are aliases of one palette field: gray, time and placeholder map to muted, and blue and compose
 * map to accent.
 */
package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Общие цвета, которыми пользуются все экраны.
 * Тонкая прослойка над [currentPalette]: каждое свойство читает текущую палитру.
 */
object C {
    /**
     * Nothing caches this value, so a palette swap shows up on the next property read.
     */
    private val p: Palette get() = currentPalette.value

    val isDark get() = p.dark
    val screen get() = p.screen
    val bg get() = p.bg
    val card get() = p.card
    val cardHigh get() = p.cardHigh
    val text get() = p.text
    val muted get() = p.muted
    val gray get() = p.muted
    val accent get() = p.accent
    val blue get() = p.accent
    val accentText get() = p.accentText
    /**
     * Derived per read: the current accent at 15% alpha, not a stored palette color.
     */
    val accentSoft get() = p.accent.copy(alpha = 0.15f)
    val accent2 get() = p.accentText
    val brandAccent get() = p.accentText
    val hair get() = p.hair
    val field get() = p.field
    val segment get() = p.segment
    val segmentSel get() = p.segmentSel
    val navBar get() = p.navBar
    val navSel get() = p.navSel
    val badge get() = p.badge
    val badgeMuted get() = p.badgeMuted
    val chatBg get() = p.chatBg
    val chatPattern get() = p.chatPattern
    val bubbleIn get() = p.bubbleIn
    val bubbleOut get() = p.bubbleOut
    val inText get() = p.inText
    val outText get() = p.outText
    val inMeta get() = p.inMeta
    val outMeta get() = p.outMeta
    val outAccent get() = p.outAccent
    val onOutAccent get() = p.onOutAccent
    val danger get() = p.danger
    val red get() = p.danger
    val online get() = p.online
    val chipBg get() = p.chip
    val chipText get() = p.chipText
    /**
     * Builds a new Brush on each read, a linear gradient from bubbleOut to bubbleOutEnd.
     */
    val bubbleOutBrush get() = Brush.linearGradient(listOf(p.bubbleOut, p.bubbleOutEnd))
    val bubbleInBrush get() = Brush.linearGradient(listOf(p.bubbleIn, p.bubbleInEnd))
    val bubbleInBorder get() = p.bubbleInBorder
    val bubbleOutBorder get() = p.bubbleOutBorder
    val bubbleOutEnd get() = p.bubbleOutEnd

    // Fixed colors that do not depend on the palette.
    val Cyan = Color(0xFF5AD9FF)
    val Green = Color(0xFF34C759)

    val panel get() = p.card
    val panel2 get() = p.cardHigh
    val cell get() = p.card
    val bar get() = p.bg
    val inputBg get() = p.field
    /**
     * Always transparent, like searchBorder, whatever palette is current.
     */
    val inputBorder get() = Color.Transparent
    val border get() = p.hair
    val searchBorder get() = Color.Transparent
    val compose get() = p.accent
    val time get() = p.muted
    val placeholder get() = p.muted
    val active get() = p.cardHigh
}
