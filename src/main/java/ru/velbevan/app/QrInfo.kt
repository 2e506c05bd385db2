/*
 * Serializable record of platform, device and ip; missing fields take defaults, platform being
 * "web".
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class QrInfo(
    val platform: String = "web",
    val device: String = "",
    val ip: String = ""
)
