package ru.velbevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.StoryDraft

/**
 * Ряд историй. Кольцо есть только у непросмотренных групп; у историй для
 * близких друзей оно своё.
 */
@Composable
fun StoriesRow(vm: AppViewModel) {
    // Nothing is drawn until a user is loaded. The user's own group goes first, as «Моя история»;
    // the rest of the row holds other people's stories.
    val ctx = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.storyDraft = StoryDraft(uri, ctx.contentResolver.getType(uri)?.startsWith("video/") == true)
    }
    val u = vm.me ?: return
    val myId = u.id
    val others = vm.stories.filter { it.user.id != myId }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            with(StoriesRowMyItem(u, vm.stories.firstOrNull { it.user.id == myId }, vm) {
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }) { Content() }
        }
        // Seen groups get no ring. For unseen groups, the close-friends ring takes the place of
        // the usual one.
        items(others) { g ->
            StoryBubble(
                user = g.user, label = displayFirst(g.user.name),
                ringBrush = if (!g.unseen) null
                    else if (g.close) RingClose
                    else RingUnseen,
                viewed = !g.unseen,
                onClick = { vm.openStories(g.user.id) }
            )
        }
    }
}
