/*
 * Holds the fixed colour tables for chat looks; the JvmName annotation makes these top-level
 * values compile into a class named ChatLookKt. accentThemes is read by position through
 * ChatLook.accent, and each wallColors pair holds a dark and a light background.
 */
@file:JvmName("ChatLookKt")

package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Order matters: ChatLook saves the theme as an index, so inserting or reordering entries changes
 * which palette a saved choice shows.
 */
val accentThemes = listOf(
    AccentTheme("Синяя", Color(0xFF1C6FE0), Color(0xFF1453B8), Color(0xFF3A93FA), Color(0xFF1B6CE0), Color(0xFF3798FF), Color(0xFF287DF0), Color(0xFF62C4FF), Color(0xFF176FDB)),
    AccentTheme("Изумруд", Color(0xFF16A37C), Color(0xFF0E7C78), Color(0xFF2BC38F), Color(0xFF13997A), Color(0xFF2BD4A0), Color(0xFF14A37B), Color(0xFF5CF0C2), Color(0xFF0E8A68)),
    AccentTheme("Бирюза", Color(0xFF1597C9), Color(0xFF2265D8), Color(0xFF27B3E6), Color(0xFF1F7DE6), Color(0xFF34C3F5), Color(0xFF1C9AD6), Color(0xFF7BE0FF), Color(0xFF0F86C2)),
    AccentTheme("Фиолет", Color(0xFF7A4FE6), Color(0xFF4D3BC4), Color(0xFF8C66F2), Color(0xFF5C46D6), Color(0xFF9B7BFF), Color(0xFF6E52E8), Color(0xFFC0AAFF), Color(0xFF5B3FD6)),
    AccentTheme("Закат", Color(0xFFE5535F), Color(0xFFB0367A), Color(0xFFF2667A), Color(0xFFD1437E), Color(0xFFFF6B7D), Color(0xFFE0485F), Color(0xFFFFA3AE), Color(0xFFC93450)),
)

/** Фоны обоев: пары (тёмный, светлый). */
val wallColors = listOf(
    Color(0xFF080D17) to Color(0xFFDCE7F3),
    Color(0xFF0B1A16) to Color(0xFFDDEFE4),
    Color(0xFF1A0F24) to Color(0xFFEDE3F7),
    Color(0xFF221214) to Color(0xFFF6E3E1),
    Color(0xFF121212) to Color(0xFFECECEC),
)
