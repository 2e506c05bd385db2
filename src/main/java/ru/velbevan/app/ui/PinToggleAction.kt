/*
 * Maps a toggle's checked state onto the view model's pinMessage or unpinMessage for one message.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.UiMsg

class PinToggleAction(
    private val model: AppViewModel,
    private val chatId: Int,
    private val msg: UiMsg
) : (Boolean) -> Unit {
    /**
     * true pins and false unpins; both calls use the stored chatId and the message's id.
     */
    override fun invoke(checked: Boolean) {
        if (checked) model.pinMessage(chatId, msg.id) else model.unpinMessage(
            chatId,
            msg.id
        )
    }
}
