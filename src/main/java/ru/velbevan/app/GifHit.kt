/*
 * Serializable record where only url is required; dimensions may be null, other fields default.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class GifHit(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val size: Long = 0,
    val caption: String = ""
)
