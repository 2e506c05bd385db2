/*
 * A click callback that calls vm.openStories with the group's user id.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.StoryGroup

private class OpenStoriesAction(
    private val vm: AppViewModel,
    private val g: StoryGroup,
) : () -> Unit {
    override fun invoke() {
        vm.openStories(g.user.id)
    }
}
