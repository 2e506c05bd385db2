/*
 * Asks the view model to start forwarding the captured ids, skipping an empty list.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel

class ChatScreenForward(private val ids: List<Int>, private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        if (ids.isNotEmpty()) vm.startForward(ids)
    }

}
