package ru.velbevan.app.ui

/**
 * Private to this file, so only code here can create groups.
 */
private class EmojiGroup(val icon: String, val title: String, val list: List<String>)
