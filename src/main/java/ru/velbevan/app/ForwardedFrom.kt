package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Origin of a forwarded message. */
@Serializable
data class ForwardedFrom(
    @SerialName("user_id") val userId: Int = 0,
    val name: String = "",
    val channel: Boolean = false,
    val username: String? = null,
)
