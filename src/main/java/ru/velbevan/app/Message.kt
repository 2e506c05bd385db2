/*
 * Defines the chat message record that kotlinx.serialization converts to and from JSON. Keys are
 * written in snake_case through @SerialName. Only id, chatId, senderId, text and createdAt have no
 * default, so a payload that omits any of them fails to decode. Every other field falls back to
 * null, false, zero or an empty list when its key is absent.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val id: Int,
    @SerialName("chat_id") val chatId: Int,
    @SerialName("sender_id") val senderId: Int,
    val text: String,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("reply_to_id") val replyToId: Int? = null,
    @SerialName("reply_to") val replyTo: ReplyPreview? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    val deleted: Boolean = false,
    val attachment: Attachment? = null,
    val reactions: List<Reaction> = emptyList(),
    @SerialName("forwarded_from") val forwardedFrom: ForwardedFrom? = null,
    @SerialName("group_id") val groupId: String? = null,
    // Системное событие внутри чата.
    val service: String? = null,
    // Счётчик просмотров поста.
    val views: Int = 0,
    @SerialName("link_preview") val linkPreview: LinkPreview? = null,
    // Комментарий под постом канала и число комментариев.
    @SerialName("comment_of") val commentOf: Int? = null,
    @SerialName("comments_count") val commentsCount: Int = 0,
    // Опрос внутри сообщения.
    val poll: PollState? = null,
    // Inline-клавиатура сообщения.
    @SerialName("reply_markup") val replyMarkup: ReplyMarkup? = null,
    // Эффект сообщения.
    val effect: String? = null,
    // Ответ на историю.
    @SerialName("story_reply") val storyReply: StoryRef? = null,
    // Ветка форума.
    @SerialName("topic_id") val topicId: Int? = null,
    // Подпись автора поста.
    val author: String? = null,
    val quote: String? = null,
    @SerialName("reply_ext") val replyExt: ReplyExt? = null,
    val auto: String? = null,
    // Сообщение от имени чата.
    @SerialName("sender_chat") val senderChat: SenderChat? = null,
    // Custom emoji сообщения.
    @SerialName("custom_emoji") val customEmoji: Map<String, EmojiRef>? = null,
    val imported: ImportedFrom? = null
)
