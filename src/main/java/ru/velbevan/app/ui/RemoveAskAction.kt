package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.SavedGif

/** Asks whether the saved gif should be removed. */
internal class RemoveAskAction(
    private val savedGif: SavedGif,
    private val removeAsk: MutableState<SavedGif?>
) : Function0<Unit> {
    /**
     * Any non-null value opens the removal question for this savedGif.
     */
    override fun invoke() {
        removeAsk.value = savedGif
    }
}
