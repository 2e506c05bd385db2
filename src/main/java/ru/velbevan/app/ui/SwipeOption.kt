package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; key tells options apart, icon is an Int.
 */
private class SwipeOption(val key: String, val title: String, val icon: Int, val color: Color)
