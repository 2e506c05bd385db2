/*
 * Serializable sticker pack that needs only an id; a missing installed field decodes as true.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class StickerPack(
    val id: String,
    val title: String = "",
    val stickers: List<Sticker> = emptyList(),
    val installed: Boolean = true,
    val animated: Boolean = false,
    val custom: Boolean = false,
    val mine: Boolean = false,
)
