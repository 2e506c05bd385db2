/*
 * Shows a text button that settles the pending removal question for one gif.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.SavedGif

/** Removes the gif and closes the removal question. */
@Composable
internal fun RemoveGifButton(
    onRemoveGif: Function1<SavedGif, Unit>,
    gif: SavedGif,
    removeAsk: MutableState<SavedGif?>,
    content: @Composable RowScope.() -> Unit
) {
    // The handler runs before removeAsk is cleared, so the gif is still held in that state while
    // onRemoveGif executes; the caller's content lambda fills the button as given.
    TextButton(
        onClick = {
            onRemoveGif(gif)
            removeAsk.value = null
        },
        content = content
    )
}
