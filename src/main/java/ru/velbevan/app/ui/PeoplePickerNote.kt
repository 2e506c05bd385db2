package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** "find people by @username" / "no one found" hint. */
class PeoplePickerNote(private val q: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty query shows the search hint; any other query shows the not-found text.
        CenterNote(if (q.isEmpty()) "Найдите людей по @username" else "Никого не нашли")
    }
}
