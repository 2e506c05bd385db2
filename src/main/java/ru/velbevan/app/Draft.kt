/*
 * Serializable draft holding text and an optional date; missing fields decode to empty text and
 * null.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class Draft(
    val text: String = "",
    val date: String? = null
)
