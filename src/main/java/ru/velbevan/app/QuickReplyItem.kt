/*
 * Serializable record pairing an id and shortcut with text; every field has no default.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class QuickReplyItem(
    val id: Int,
    val shortcut: String,
    val text: String
)
