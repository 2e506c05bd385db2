/*
 * Click handler that passes the chat's id and the topic's id to selectTopic on the AppViewModel it
 * holds.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.Topic

private class TopicSelectClick(
    private val vm: AppViewModel,
    private val chat: Chat,
    private val t: Topic,
    ) : Function0<Unit> {
    override fun invoke() {
        vm.selectTopic(chat.id, t.id)
    }
}
