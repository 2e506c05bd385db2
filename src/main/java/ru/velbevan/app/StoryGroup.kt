/*
 * Serializable group of one user's stories with two Boolean flags.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * Only user is required when decoding; a missing stories, unseen or close falls back to an empty
 * list or false.
 */
@Serializable
data class StoryGroup(
    val user: User,
    val stories: List<Story> = emptyList(),
    /** Есть непросмотренные истории этого автора. */
    val unseen: Boolean = false,
    val close: Boolean = false,
)
