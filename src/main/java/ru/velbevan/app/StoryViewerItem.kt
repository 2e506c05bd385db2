/*
 * Serializable story viewer entry whose viewed_at and reaction fields may be absent and then
 * default to null.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryViewerItem(
    val user: User,
    @SerialName("viewed_at") val viewedAt: String? = null,
    val reaction: String? = null,
)
