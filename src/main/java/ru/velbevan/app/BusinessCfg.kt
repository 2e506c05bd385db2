/*
 * Immutable greeting, away-message and working-hours settings, read and written by
 * kotlinx.serialization under snake_case keys.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the input takes its default here, so an empty object decodes with greeting
 * and away both off.
 */
@Serializable
data class BusinessCfg(
    @SerialName("greeting_on") val greetingOn: Boolean = false,
    @SerialName("greeting_text") val greetingText: String = "",
    @SerialName("greeting_days") val greetingDays: Int = 14,
    @SerialName("away_on") val awayOn: Boolean = false,
    @SerialName("away_text") val awayText: String = "",
    @SerialName("away_mode") val awayMode: String = "always",
    @SerialName("work_from") val workFrom: String = "09:00",
    @SerialName("work_to") val workTo: String = "18:00",
    @SerialName("work_days") val workDays: List<Int> = listOf(1, 2, 3, 4, 5),
    @SerialName("tz_offset") val tzOffset: Int = 180
)
