/*
 * Named, fully opaque icon colours kept as shared constants, each a packed ARGB long passed to
 * Compose's Color.
 */
package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

/** Цвета иконок. */
object IconColors {
    val Blue = Color(0xFF2DA2F2)
    val Orange = Color(0xFFF38A2C)
    val Purple = Color(0xFFA06CF0)
    val Red = Color(0xFFEB4E5E)
    val Green = Color(0xFF3DBE5C)
    val Cyan = Color(0xFF1FB6CF)
    val Pink = Color(0xFFE85C9A)
    val Gray = Color(0xFF8E99A4)
}
