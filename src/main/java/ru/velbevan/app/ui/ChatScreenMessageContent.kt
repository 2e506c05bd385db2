/*
 * Bundles everything one chat message row needs, namely the message, its ownership, selection, pin
 * and edit flags, permission flags, reactions, action callbacks and its place in the list, into an
 * object that can be invoked as a composable. Invoking it renders chatScreenMessageItem with those
 * values passed by name.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.Composable
import ru.velbevan.app.UiMsg

/**
 * Every field is a val fixed at construction, so a change to any of them, such as isSelected or
 * reactions, needs a new instance; position, listSize and lastIndex place the row within the list.
 */
private class ChatScreenMessageContent(
    private val msg: UiMsg,
    private val isOwn: Boolean,
    private val showAvatar: Boolean,
    private val showTime: Boolean,
    private val isSelected: Boolean,
    private val senderName: String,
    private val replyToId: Int?,
    private val isPinned: Boolean,
    private val isEdited: Boolean,
    private val onReact: (String) -> Unit,
    private val onPin: (Boolean) -> Unit,
    private val onTapReply: (Int) -> Unit,
    private val onCopy: (Int) -> Unit,
    private val reactions: List<MsgReaction>?,
    private val time: String,
    private val unreadCount: Int?,
    private val isSelectionMode: Boolean,
    private val onAvatarClick: (Int?) -> Unit,
    private val canEdit: Boolean,
    private val canReply: Boolean,
    private val canDelete: Boolean,
    private val onSelect: () -> Unit,
    private val onRetry: () -> Unit,
    private val onDismiss: () -> Unit,
    private val actions: MsgActions?,
    private val position: Int,
    private val listSize: Int,
    private val lastIndex: Int,
) : @Composable () -> Unit {
    /**
     * Each stored value goes to the item parameter of the same name, and nothing is computed or
     * checked here.
     */
    @Composable
    override fun invoke() = chatScreenMessageItem(
        msg = msg,
        isOwn = isOwn,
        showAvatar = showAvatar,
        showTime = showTime,
        isSelected = isSelected,
        senderName = senderName,
        replyToId = replyToId,
        isPinned = isPinned,
        isEdited = isEdited,
        onReact = onReact,
        onPin = onPin,
        onTapReply = onTapReply,
        onCopy = onCopy,
        reactions = reactions,
        time = time,
        unreadCount = unreadCount,
        isSelectionMode = isSelectionMode,
        onAvatarClick = onAvatarClick,
        canEdit = canEdit,
        canReply = canReply,
        canDelete = canDelete,
        onSelect = onSelect,
        onRetry = onRetry,
        onDismiss = onDismiss,
        actions = actions,
        position = position,
        listSize = listSize,
        lastIndex = lastIndex
    )
}
