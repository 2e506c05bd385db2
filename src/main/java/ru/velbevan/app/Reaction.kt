/*
 * Serializable record of an emoji and its user ids, keyed "user_ids", defaulting to empty.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val emoji: String,
    @SerialName("user_ids")
    val userIds: List<Int> = emptyList()
)
