package ru.velbevan.app

import kotlinx.serialization.Serializable

/** A user as the admin log names them. */
@Serializable
data class LogUser(
    val id: Int = 0,
    val name: String = "",
)
