package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Sticker

// Отправка стикера из окна набора закрывает и окно.
internal class PackViewSendSticker(val vm: AppViewModel, val sticker: Sticker) : () -> Unit {
    override fun invoke() {
        // The pack view is cleared before the send, the same order the editor grid uses on tap.
        vm.stickerPackView = null
        vm.sendSticker(sticker)
    }
}
