/*
 * Passes the given channel name straight to the view model's openChannel.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel

class ChatScreenOpenChannel(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        vm.openChannel(name)
    }

}
