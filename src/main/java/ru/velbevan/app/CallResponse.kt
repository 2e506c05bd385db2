package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A call with the STUN/TURN servers for it; call is null when there is none. */
@Serializable
data class CallResponse(
    val call: CallInfo? = null,
    @SerialName("ice_servers") val iceServers: List<IceServerDto> = emptyList(),
)
