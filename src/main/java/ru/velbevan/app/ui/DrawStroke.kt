/*
 * Immutable record of one stroke: its color, its width, its ordered points and optional text.
 */
package ru.velbevan.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

class DrawStroke(val color: Color, val width: Float, val points: List<Offset>, val text: String? = null)
