/*
 * Decodes group call details; a missing started_by becomes 0, and missing participants become an
 * empty list.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupCallInfo(
    val id: Int,
    @SerialName("chat_id") val chatId: Int,
    @SerialName("started_by") val startedBy: Int = 0,
    val participants: List<GcParticipant> = emptyList()
)
