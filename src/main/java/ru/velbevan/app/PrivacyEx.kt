package ru.velbevan.app

import kotlinx.serialization.Serializable

/** People excepted from one privacy setting: always allowed or always denied. */
@Serializable
data class PrivacyEx(
    val allow: List<User> = emptyList(),
    val deny: List<User> = emptyList(),
)
