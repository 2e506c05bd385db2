package ru.velbevan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Springs the swiped bubble back to its resting position.
suspend fun bubbleSettleSpring(swipeX: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 lets the bubble overshoot zero slightly before it settles.
    swipeX.animateTo(
        0f,
        spring(
            dampingRatio = 0.7f,
        )
    )
}
