/*
 * Serializable wrapper for one optional GroupCallInfo, which is null unless provided.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class GcState(val call: GroupCallInfo? = null)
