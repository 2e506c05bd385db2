package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.UiMsg

// Marks the messages as pending deletion so the confirmation can be shown.
class ConfirmDeleteAction(
    private val all: List<UiMsg>,
    private val deleting: MutableState<List<UiMsg>?>
) : () -> Unit {
    override fun invoke() {
        // Only records the list. Nothing is deleted here.
        deleting.value = all
    }
}
