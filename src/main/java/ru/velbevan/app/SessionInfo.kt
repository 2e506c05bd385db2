/*
 * Serializable session record with snake_case timestamp keys kept as strings; id is the only field
 * without a default.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val id: Int,
    val platform: String = "",
    val device: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("last_active_at") val lastActiveAt: String? = null,
    val current: Boolean = false,
)
