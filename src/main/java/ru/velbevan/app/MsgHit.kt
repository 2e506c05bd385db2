/*
 * A serializable Message with an optional Chat, which is null when absent.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable data class MsgHit(
    val message: Message,
    val chat: Chat? = null,
)
