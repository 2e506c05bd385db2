package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Данные входа в групповой звонок. */
@Serializable
data class GcJoin(
    val call: GroupCallInfo,
    @SerialName("ice_servers") val iceServers: List<IceServerDto> = emptyList(),
    val peers: List<Int> = emptyList(),
    val listener: Boolean = false,
)
