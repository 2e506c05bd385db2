package ru.velbevan.app.ui

import ru.velbevan.app.Sticker

internal class StickerLongPressAction(
    private val onStickerLong: Function1<Sticker, Unit>?,
    private val sticker: Sticker
) : Function0<Unit> {
    /**
     * When onStickerLong is null, a long press does nothing.
     */
    override fun invoke() {
        onStickerLong?.invoke(sticker)
    }
}
