/*
 * Binds one saved gif to its handler as a no-argument click action.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.SavedGif

internal class GifClickAction(
    private val onGif: Function1<SavedGif, Unit>,
    private val savedGif: SavedGif
) : Function0<Unit> {
    override fun invoke() {
        onGif(savedGif)
    }
}
