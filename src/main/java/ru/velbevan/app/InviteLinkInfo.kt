package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// An invite link with its usage counters and state.
@Serializable
data class InviteLinkInfo(
    val id: Int,
    val token: String,
    val title: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("usage_limit") val usageLimit: Int = 0,
    val uses: Int = 0,
    val approval: Boolean = false,
    val revoked: Boolean = false,
    val state: String? = null,
)
