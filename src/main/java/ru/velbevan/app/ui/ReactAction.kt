/*
 * Handler that passes the chosen reaction string e and the message to the view model's react.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.UiMsg

class ReactAction(
    private val model: AppViewModel,
    private val msg: UiMsg
) : (String) -> Unit {
    override fun invoke(e: String) = model.react(msg, e)
}
