package ru.velbevan.app

/** Emoji values offered for dice. */
val DICE_EMOJI = listOf("🎲", "🎯", "🏀", "⚽", "🎳", "🎰")
