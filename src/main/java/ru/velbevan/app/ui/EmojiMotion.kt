package ru.velbevan.app.ui

/** Вид анимации эмодзи. */
private enum class EmojiMotion { Beat, Laugh, Flame, Wave, Pop, Shake, Sad, Bounce, Sleep, Tilt }
