/*
 * Serializable link between a phone string and the matching user.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable data class ContactMatch(val phone: String, val user: User)
