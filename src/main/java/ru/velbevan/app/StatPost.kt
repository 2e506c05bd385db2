/*
 * Serializable per-post counters keyed by an integer id; text defaults to empty, counts to zero.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class StatPost(
    val id: Int,
    val text: String = "",
    val views: Int = 0,
    val reactions: Int = 0,
    val comments: Int = 0,
)
