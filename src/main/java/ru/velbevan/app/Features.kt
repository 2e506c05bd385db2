/*
 * Serializable feature flags where missing keys decode as switched off with a 2048 file limit.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys max_file_mb and video_edit onto these properties.
 */
@Serializable
data class Features(
    val translate: Boolean = false,
    val transcribe: Boolean = false,
    @SerialName("max_file_mb") val maxFileMb: Int = 2048,
    @SerialName("video_edit") val videoEdit: Boolean = false
)
