package ru.velbevan.app.ui

// Параметры эффектов фото: яркость, контраст, насыщенность, тепло.
internal data class Fx(
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
    val warmth: Float = 0f,
)
