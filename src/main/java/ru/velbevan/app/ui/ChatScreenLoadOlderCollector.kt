package ru.velbevan.app.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.velbevan.app.AppViewModel

// Requests older messages once the list is scrolled to within three items of its end.
class ChatScreenLoadOlderCollector(
    private val model: AppViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (fvi, total) = value
        // With 10 items, a first visible index of 7 or more triggers loading. An empty list never
        // does.
        if (total > 0 && fvi >= total - 3) model.loadOlder()
    }
}
