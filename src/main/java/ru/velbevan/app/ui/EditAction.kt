/*
 * Click handler that hands the message to the view model's startEdit.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.UiMsg

class EditAction(
    private val model: AppViewModel,
    private val msg: UiMsg
) : () -> Unit {
    override fun invoke() = model.startEdit(msg)
}
