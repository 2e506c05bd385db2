/*
 * Serializable pair of required text and optional from, defaulting to null.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class Translation(val text: String, val from: String? = null)
