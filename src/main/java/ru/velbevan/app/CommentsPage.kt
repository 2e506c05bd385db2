/*
 * Serializable pairing of one post message with its list of comment messages.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * If the comments field is absent, decoding yields an empty list.
 */
@Serializable
data class CommentsPage(val post: Message, val comments: List<Message> = emptyList())
