package ru.velbevan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Animates the swiped bubble back to its resting position with the default spec.
suspend fun bubbleSettle(swipeX: Animatable<Float, AnimationVector1D>) {
    // Suspends until the bubble reaches zero or the animation is cancelled.
    swipeX.animateTo(0f)
}
