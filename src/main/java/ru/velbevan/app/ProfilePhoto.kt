package ru.velbevan.app

import kotlinx.serialization.Serializable

/** One of a user's profile photos; current marks the main one. */
@Serializable
data class ProfilePhoto(
    val id: Int,
    val url: String,
    val current: Boolean = false,
)
