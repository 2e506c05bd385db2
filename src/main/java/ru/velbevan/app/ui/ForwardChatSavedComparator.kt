package ru.velbevan.app.ui

import ru.velbevan.app.Chat

/**
 * Descending on a boolean puts the saved chat first; later keys only break ties.
 */
private val forwardChatSavedComparator =
    compareByDescending<Chat> { it.isSaved }

/** Компаратор чатов для пикера пересылки: «Избранное» сверху, дальше
 *  закреплённые, остальные — по убыванию updatedAt (сравнение строк). */
val forwardChatComparator =
    forwardChatSavedComparator
        .thenByDescending { it.pinned }
        .thenByDescending { it.updatedAt ?: "" }
