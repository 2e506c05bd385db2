/*
 * Describes a JSON reply carrying an optional token and user, several status flags and reset
 * fields, decoded with kotlinx.serialization.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the JSON decode as null, false or an empty
 * hint, and snake_case keys map through SerialName.
 */
@Serializable
data class VerifyResponse(
    val token: String? = null,
    val user: User? = null,
    @SerialName("needs_profile") val needsProfile: Boolean = false,
    @SerialName("need_password") val needPassword: Boolean = false,
    val ticket: String? = null,
    val hint: String = "",
    @SerialName("reset_at") val resetAt: String? = null,
    @SerialName("reset_ready") val resetReady: Boolean = false,
    val reset: Boolean = false,
)
