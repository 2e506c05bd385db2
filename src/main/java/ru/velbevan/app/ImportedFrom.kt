package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where an imported message came from: the original author and date. */
@Serializable
data class ImportedFrom(
    val name: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
