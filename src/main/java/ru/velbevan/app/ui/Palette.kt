package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Палитра цветов интерфейса и чата.
 */
data class Palette(
    val dark: Boolean,
    val screen: Color,
    val bg: Color,
    val card: Color,
    val cardHigh: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentText: Color,
    val hair: Color,
    // поля ввода / сегмент / навигация
    val field: Color,
    val segment: Color,
    val segmentSel: Color,
    val navBar: Color,
    val navSel: Color,
    // бейджи
    val badge: Color,
    val badgeMuted: Color,
    // поверхность чата
    val chatBg: Color,
    val chatPattern: Color,
    val bubbleIn: Color,
    val bubbleOut: Color,
    val inText: Color,
    val outText: Color,
    val inMeta: Color,
    val outMeta: Color,
    val outAccent: Color,
    // цвет контента поверх outAccent
    val onOutAccent: Color,
    // цвет деструктивных действий
    val danger: Color,
    // точка «онлайн» у аватара
    val online: Color,
    // эмодзи-чипы на сообщении: фон и цвет текста
    val chip: Color,
    val chipText: Color,
    // вторые цвета градиента пузырей
    val bubbleOutEnd: Color,
    val bubbleInEnd: Color,
    // обводка входящего пузыря
    val bubbleInBorder: Color,
    // обводка исходящего пузыря
    val bubbleOutBorder: Color,
)
