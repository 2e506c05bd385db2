/*
 * Models one chat log record for kotlinx.serialization.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input must carry id, action and actor; any missing field takes its default.
 */
@Serializable
data class ChatLogEntry(
    val id: Int,
    val action: String,
    val title: String = "",
    val actor: LogUser,
    val target: LogUser? = null,
    val details: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
