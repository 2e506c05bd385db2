package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

/**
 * key tells options apart, icon is an Int.
 */
class SwipeOption(val key: String, val title: String, val icon: Int, val color: Color)
