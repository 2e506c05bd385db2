/*
 * Renders one chat-feed entry, picked by index. Day and service entries become chips. Message
 * entries become a Bubble, plus a comments button for channel posts that allow comments. The class
 * holds the feed list, chat, view model and three MutableState holders (playing, viewing,
 * deleting) that the built callbacks write to. A grouped message works as one unit for selection,
 * forwarding and deletion, and its last member supplies read state, views and the comments target.
 */
package ru.velbevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.UiMsg

/** Отрисовка одного элемента ленты (день / сервис / пузырёк). */
internal class ChatItemContent(
    private val items: List<ChatItem>,
    private val myId: Int?,
    private val chat: Chat?,
    private val vm: AppViewModel,
    private val chatId: Int,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val playing: MutableState<Pair<String, Int>?>,
    private val viewing: MutableState<ru.velbevan.app.MediaAttachment?>,
    private val deleting: MutableState<List<UiMsg>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is ChatItem.Day -> DayChip(item.label)
            is ChatItem.Service -> ServiceChip(item.text)
            is ChatItem.Msg -> {
                val m = item.msg
                // A message without a group is treated as a one-element group, so group.last() is
                // the message itself.
                val group = item.group ?: listOf(m)
                // Messages without an id are dropped here; if none has one, the selection flags
                // below stay false.
                val groupIds = group.mapNotNull { it.id }
                val lastId = group.last().id
                // Posts in a channel never count as mine, even when the sender matches myId.
                val isMine = myId != null && m.senderId == myId && !(chat?.isChannel == true)
                val peerRead = chat?.peerLastRead ?: 0
                // Read state compares against the group's last id: peerLastRead 120 with lastId
                // 118 gives read, 117 gives unread. With no chat loaded, peerRead is 0.
                val isRead = isMine && lastId != null && peerRead >= lastId
                Column(
                    // Анимация появления/сдвига только при включённой настройке chatAnimations.
                    modifier = if (AppSettings.chatAnimations) with(scope) { Modifier.animateItem() } else Modifier
                ) {
                    val replyName = m.replyTo?.let { rp ->
                        rp.senderTitle ?: nameOf(myId, chat, vm, chatId, rp.senderId)
                    }
                    val highlighted = m.id != null && vm.highlightId == m.id
                    val pinned = m.id != null && vm.pinIdsOf(chat).contains(m.id)
                    val onHighlightAction = highlightAction(vm, m)
                    val onOpenReplyAction = openReplyAction(vm, chatId, m)
                    val onPlayOrViewAction = playOrViewAction(vm, playing, viewing)
                    val onDismissAction = dismissAction(vm)
                    val sub = when {
                        // A sender line appears only in non-channel groups, and only on others'
                        // messages. A message posted on behalf of a chat shows that chat's title,
                        // with a prefix when it has a username. Otherwise the member name appears
                        // only at the group start.
                        chat?.isGroup == true && !chat.isChannel && !isMine && m.senderChat != null ->
                            "${if (m.senderChat?.username != null) "📢 " else ""}${m.senderChat?.title}"
                        chat?.isGroup == true && !chat.isChannel && !isMine && item.groupStart ->
                            vm.memberName(chatId, m.senderId)
                        else -> null
                    }
                    // Channel view counts are taken from the group's last message.
                    val channelViews = if (chat?.isChannel == true) group.last().views else null
                    // canRx is false only for a loaded channel where the user is not admin.
                    val canRx = chat == null || !chat.isChannel || chat.isAdmin
                    val onSelectAction = selectAction(vm)
                    val selecting = vm.selecting
                    // The bubble counts as selected only when every id in the group is in
                    // vm.selected.
                    val selectedThis = groupIds.isNotEmpty() && groupIds.all { it in vm.selected }
                    val onSelectTap = toggleSelectionAction(groupIds, vm)
                    val onClearSel = clearSelectionAction(groupIds, vm)
                    val onActions = startSelectionAction(vm, groupIds)
                    val onForwardAction = forwardAction(group, vm)
                    val onEditAction = editAction(vm, m)
                    val onCopyAction = copyAction(clipboard, m, context)
                    // Pinning is offered only for my own, non-forwarded, ungrouped messages.
                    val onPinAction = if (isMine && m.forwardedFrom == null && item.group == null)
                        pinAction(vm, m) else null
                    val onDelete = deleteAction(group, deleting)
                    // The admin flag argument is true when the chat is unknown or the user is
                    // admin.
                    Bubble(m, isMine, isRead, item.groupStart, item.groupEnd, replyName, myId, highlighted,
                        pinned, onHighlightAction, onOpenReplyAction, onPlayOrViewAction, onDismissAction,
                        item.group, sub, channelViews, canRx, onSelectAction,
                        !(chat != null && !chat.isAdmin), selecting, selectedThis, onSelectTap, onClearSel, onActions,
                        MsgActions(onForwardAction, onEditAction, onCopyAction, onPinAction, onDelete), cm = vm)
                    // канальный пост с комментариями — кнопка комментариев со счётчиком (исходящие тоже).
                    if (chat?.isChannel == true && chat.comments && lastId != null
                        && m.service == null
                    ) CommentsButton(group.last().commentsCount, commentsAction(vm, chatId, lastId))
                }
            }
        }
    }
}
