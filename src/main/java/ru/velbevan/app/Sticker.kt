/*
 * Serializable sticker record in which only id and url must be present.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class Sticker(
    val id: String,
    val title: String = "",
    val url: String,
    val emoji: String = "",
    val animated: Boolean = false,
)
