/*
 * Holds one item's state as an immutable value: every property is a val, so changes go through the
 * generated copy, while equality, hashing and toString come from all constructor properties.
 */
package ru.velbevan.app

/**
 * Only the first six parameters must be passed; all others default to false, null, zero or an
 * empty list, so callers name just what differs. Both id and clientId accept null.
 */
data class UiMsg(
    val id: Int?, val chatId: Int, val senderId: Int, val text: String,
    val clientId: String?, val createdAt: String,
    val pending: Boolean = false, val error: Boolean = false,
    val replyTo: ReplyPreview? = null, val editedAt: String? = null,
    val attachment: Attachment? = null,
    val localUri: String? = null, val uploadId: Int? = null,
    val reactions: List<Reaction> = emptyList(),
    val forwardedFrom: ForwardedFrom? = null,
    val groupId: String? = null,
    val asFile: Boolean = false,
    val silent: Boolean = false,
    val stickerId: String? = null,
    val service: String? = null,
    val views: Int = 0,
    val linkPreview: LinkPreview? = null,
    val commentsCount: Int = 0,
    val poll: PollState? = null,
    val replyMarkup: ReplyMarkup? = null,
    val effect: String? = null,
    val storyReply: StoryRef? = null,
    val spoiler: Boolean = false,
    val once: Boolean = false,
    val gifUrl: String? = null,
    val topicId: Int? = null,
    val author: String? = null,
    val quote: String? = null,
    val replyExt: ReplyExt? = null,
    val auto: String? = null,
    val senderChat: SenderChat? = null,
    val sendAs: Int? = null,
    val videoEdit: VideoEdit? = null,
    val customEmoji: Map<String, EmojiRef>? = null,
    val imported: ImportedFrom? = null,
)
