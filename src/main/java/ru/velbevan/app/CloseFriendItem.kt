/*
 * Pairs a User with a serializable close flag that defaults to false when omitted.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class CloseFriendItem(
    val user: User,
    val close: Boolean = false
)
