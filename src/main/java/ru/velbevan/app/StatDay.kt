/*
 * Serializable per-day counters keyed by a day string; missing counts default to zero.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class StatDay(
    val day: String,
    val subscribers: Int = 0,
    val joined: Int = 0,
    val left: Int = 0,
    val views: Int = 0,
)
