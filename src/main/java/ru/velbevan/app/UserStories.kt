package ru.velbevan.app

import kotlinx.serialization.Serializable

/** One author's stories, pinned ones included. */
@Serializable
data class UserStories(
    val user: User? = null,
    val stories: List<Story> = emptyList(),
)
