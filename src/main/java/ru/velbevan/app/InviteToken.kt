package ru.velbevan.app

import kotlinx.serialization.Serializable

// A bare invite token.
@Serializable
data class InviteToken(val token: String)
