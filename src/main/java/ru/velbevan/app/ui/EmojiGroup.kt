package ru.velbevan.app.ui

/** Раздел панели эмодзи: значок, заголовок и его эмодзи. */
internal class EmojiGroup(val icon: String, val title: String, val list: List<String>)
