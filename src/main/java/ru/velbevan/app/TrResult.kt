/*
 * Serializable result whose defaults let any absent field still decode.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class TrResult(val text: String? = null, val from: String? = null,
                    val same: Boolean = false)
