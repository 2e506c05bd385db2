/*
 * Decodes one page of GIF hits; an absent next_offset leaves nextOffset null.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GifSearch(
    val results: List<GifHit> = emptyList(),
    @SerialName("next_offset") val nextOffset: Int? = null
)
