package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The viewer's own restriction in a group: read-only until a date (null = forever), or no media. */
@Serializable
data class MyRestriction(
    @SerialName("read_only") val readOnly: Boolean = false,
    val until: String? = null,
    @SerialName("no_media") val noMedia: Boolean = false,
)
