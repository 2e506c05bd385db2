/*
 * Click handler that puts a topic into the editing state, but ignores any topic whose id is 0.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.Topic

private class TopicEditClick(
    private val t: Topic,
    private val editing: MutableState<Topic?>,
    ) : Function0<Unit> {
    override fun invoke() {
        if (t.id != 0) editing.value = t
    }
}
