/*
 * Update metadata decoded with kotlinx.serialization; only versionCode is required.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String = "",
    val size: Long = 0,
    val notes: String = "",
    val built: String? = null,
    val signer: String = "dev",
    /** Контрольная сумма SHA-256; null, если не передана. */
    val sha256: String? = null,
) {
    /**
     * True for any signer except exactly "release", including the default "dev".
     */
    val needsReinstall get() = signer != "release"
}
