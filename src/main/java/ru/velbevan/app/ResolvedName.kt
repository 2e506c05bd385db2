/*
 * Serializable record pairing a type string and integer id with an optional username.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedName(
    val type: String,
    val id: Int,
    val username: String? = null,
)
