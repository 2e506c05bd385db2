/*
 * Immutable per-particle values plus a glyph string and a Compose Color, with data-class equality
 * and copy.
 */
package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color

data class Particle(
  val sx: Float, val sy: Float, val dx: Float, val dy: Float,
  val delay: Float, val dur: Float, val rot: Float, val size: Float, val glyph: String, val color: Color,
)
