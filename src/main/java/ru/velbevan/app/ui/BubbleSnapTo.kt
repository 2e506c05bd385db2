/*
 * Jumps the swipe offset straight to v with no animation in between.
 */
package ru.velbevan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun bubbleSnapTo(swipeX: Animatable<Float, AnimationVector1D>, v: Float) {
    swipeX.snapTo(v)
}
