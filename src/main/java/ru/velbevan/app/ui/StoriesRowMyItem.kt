/*
 * Draws the user's own story bubble. When mine is present, the bubble gets the unseen ring and a
 * tap opens the user's stories. When mine is null, there is no ring and a tap runs pick instead.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.StoryGroup
import ru.velbevan.app.User

internal class StoriesRowMyItem(
    private val me: User,
    private val mine: StoryGroup?,
    private val vm: AppViewModel,
    private val pick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        StoryBubble(
            user = me,
            label = "Моя история",
            ringBrush = if (mine != null) RingUnseen else null,
            isMine = true,
            onClick = { if (mine != null) vm.openStories(me.id) else pick() },
        )
    }
}
