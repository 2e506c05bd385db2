/*
 * Serializable reference to a story, in which only id is required.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key user_id maps to userId and defaults to 0; kind and thumb default to null.
 */
@Serializable
data class StoryRef(
    val id: Int,
    @SerialName("user_id")
    val userId: Int = 0,
    val kind: String? = null,
    val thumb: String? = null,
)
