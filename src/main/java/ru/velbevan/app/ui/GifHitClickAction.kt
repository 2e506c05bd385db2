/*
 * Binds one gif search hit to its handler as a no-argument click action.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.GifHit

internal class GifHitClickAction(
    private val onGifHit: Function1<GifHit, Unit>,
    private val gifHit: GifHit
) : Function0<Unit> {
    override fun invoke() {
        onGifHit(gifHit)
    }
}
