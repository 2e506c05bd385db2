package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Story
import ru.velbevan.app.User

// Нажатие на историю в архиве: открыть список с i-й истории.
private class StoryArchiveItemClick(
    private val vm: AppViewModel,
    private val me: User,
    private val list: List<Story>,
    private val i: Int,
) : () -> Unit {
    /**
     * i is fixed at creation, so it indexes list as captured then.
     */
    override fun invoke() {
        vm.openStoryList(me, list, i)
    }
}
