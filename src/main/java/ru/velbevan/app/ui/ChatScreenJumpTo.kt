/*
 * Passes the received index straight to the view model's jumpTo.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel

class ChatScreenJumpTo(private val vm: AppViewModel) : (Int) -> Unit {
    override fun invoke(i: Int) {
        vm.jumpTo(i)
    }

}
