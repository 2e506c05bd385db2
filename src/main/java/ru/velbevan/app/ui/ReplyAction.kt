/*
 * Click handler that hands the message to the view model's startReply.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.UiMsg

class ReplyAction(
    private val model: AppViewModel,
    private val msg: UiMsg
) : () -> Unit {
    override fun invoke() = model.startReply(msg)
}
