/*
 * Holds one titled palette: gradient start and end colors plus accent and accent-text colors, each
 * given separately for dark and light.
 */
package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

class AccentTheme(
    val title: String,
    val darkFrom: Color,
    val darkTo: Color,
    val lightFrom: Color,
    val lightTo: Color,
    val accentDark: Color,
    val accentLight: Color,
    val accentTextDark: Color,
    val accentTextLight: Color
)
