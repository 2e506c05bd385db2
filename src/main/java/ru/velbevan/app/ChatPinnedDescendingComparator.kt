package ru.velbevan.app

// Pinned chats come first.
val chatPinnedDescendingComparator: Comparator<Chat> = compareByDescending { it.pinned }
