package ru.velbevan.app

import kotlinx.serialization.Serializable

/** A STUN/TURN server handed out with a call. */
@Serializable
data class IceServerDto(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
)
