/*
 * Holds one poll's voting state as a serializable value.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default, so JSON lacking any key still decodes.
 */
@Serializable
data class PollState(
    @SerialName("total_voters") val totalVoters: Int = 0,
    val options: List<PollOption> = emptyList(),
    val chosen: List<Int> = emptyList(),
    val closed: Boolean = false,
    val correct: Int? = null,
    val explanation: String? = null,
)
