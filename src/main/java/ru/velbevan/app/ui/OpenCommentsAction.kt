/*
 * Click handler that calls the view model's openComments with chatId and lastId, which may be
 * null.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel

class OpenCommentsAction(
    private val model: AppViewModel,
    private val chatId: Int,
    private val lastId: Int?
) : () -> Unit {
    override fun invoke() = model.openComments(chatId, lastId)
}
