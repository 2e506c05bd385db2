/*
 * Toggles selection of all captured ids in one view model call, skipping an empty list.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel

class ChatScreenToggleSelect(private val ids: List<Int>, private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        if (ids.isNotEmpty()) vm.toggleSelectMany(ids)
    }

}
