package ru.velbevan.app

import kotlinx.serialization.Serializable

/** Preview of the first link in a message. */
@Serializable
data class LinkPreview(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
)
