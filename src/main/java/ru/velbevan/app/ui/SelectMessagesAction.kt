/*
 * Click handler that passes the given ids to the view model's startSelectIds.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel

class SelectMessagesAction(
    private val model: AppViewModel,
    private val ids: List<Int>
) : () -> Unit {
    override fun invoke() = model.startSelectIds(ids)
}
