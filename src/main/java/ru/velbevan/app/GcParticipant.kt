package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Участник группового звонка. */
@Serializable
data class GcParticipant(
    @SerialName("user_id") val userId: Int,
    val audio: Boolean = true,
    val video: Boolean = false,
    val screen: Boolean = false,
    val listener: Boolean = false,
)
