/*
 * Holds a lenient Json instance, report reason codes with Russian labels, the Message to UiMsg
 * mapping, one-line preview text and a folder membership test. previewText runs the text through
 * plainText and falls back to the attachment label, while ChatFolder.has reads only folder
 * settings and chat fields.
 */
package ru.velbevan.app

import kotlinx.serialization.json.Json

// ----------------------------------------------------------------- JSON
val appJson = Json {
    // Unknown keys are skipped, nulls are not written on encode, and null or invalid values for
    // properties with defaults fall back to the default.
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

// ----------------------------------------------------------------- domain
val ReportReasons = listOf(
    "spam" to "Спам",
    "fraud" to "Мошенничество",
    "violence" to "Насилие",
    "porn" to "Порнография",
    "drugs" to "Наркотики",
    "extremism" to "Экстремизм, терроризм",
    "child" to "Вред детям",
    "personal" to "Личные данные",
    "other" to "Другое",
)

/**
 * The first six arguments are positional, so they must follow the UiMsg constructor order.
 */
fun Message.toUi(): UiMsg = UiMsg(
    id, chatId, senderId, text, clientId, createdAt,
    replyTo = replyTo, editedAt = editedAt, attachment = attachment,
    reactions = reactions, forwardedFrom = forwardedFrom, groupId = groupId,
    service = service, views = views, linkPreview = linkPreview,
    commentsCount = commentsCount, poll = poll, replyMarkup = replyMarkup,
    effect = effect, storyReply = storyReply, topicId = topicId,
    author = author, quote = quote, replyExt = replyExt, auto = auto,
    senderChat = senderChat, customEmoji = customEmoji, imported = imported,
)

/**
 * The result is empty only when the stripped text is empty and there is no attachment.
 */
fun Message.previewText(): String = plainText(text).ifEmpty { attachment?.label ?: "" }

/** Убрать Markdown-разметку для однострочного превью. */
fun plainText(s: String): String = s
    .replace(Regex("""\[\[e:[a-z0-9_]+/[a-z0-9_]+]]"""), "🙂")      // custom-эмодзи → плейсхолдер
    .replace(Regex("""\[([^\]\n]{1,200})\]\((https?://[^\s)]{1,500})\)"""), "$1")
    .replace("```", "")
    .replace(Regex("""\*\*|__|~~|\|\|"""), "")
    .replace("`", "")

/** Whether the chat belongs to the folder; the active chat is kept even when "exclude read" applies. */
fun ChatFolder.has(c: Chat, activeChatId: Int? = null): Boolean {
    // Checks run in priority order: an exclude entry beats include, and include beats the archive
    // and type filters.
    if (c.id in exclude) return false
    if (c.id in include) return true
    if (c.archived) return false
    when {                                       // AND
        c.isChannel -> if (!incChannels) return false
        c.isGroup -> if (!incGroups) return false
        else -> if (!incPrivate) return false
    }
    if (excludeMuted && c.muted) return false
    // «Исключить прочитанные»: открытый чат не пропадает под пальцем.
    if (excludeRead && c.unreadCount == 0 && activeChatId != c.id) return false
    return true
}
