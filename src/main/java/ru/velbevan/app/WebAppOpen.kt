/*
 * Serializable data for opening a web app; init_data and title may be omitted.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebAppOpen(
    val url: String,
    @SerialName("init_data") val initData: String = "",
    val title: String = "",
)
