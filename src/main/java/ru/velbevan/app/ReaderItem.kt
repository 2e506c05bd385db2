/*
 * Serializable entry pairing a User with an optional read_at time and reaction, both null when
 * absent.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReaderItem(
    val user: User,
    @SerialName("read_at") val readAt: String? = null,
    val reaction: String? = null,
)
