/*
 * Serializable emoji reference: decoding needs url, while animated falls back to false when
 * absent.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class EmojiRef(
    val url: String,
    val animated: Boolean = false
)
