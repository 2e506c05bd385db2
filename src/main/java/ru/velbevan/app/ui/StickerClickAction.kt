package ru.velbevan.app.ui

import ru.velbevan.app.Sticker

/**
 * Holds one sticker, so the click always reports the sticker it was built for.
 */
internal class StickerClickAction(
    private val onSticker: Function1<Sticker, Unit>,
    private val sticker: Sticker
) : Function0<Unit> {
    override fun invoke() {
        onSticker(sticker)
    }
}
