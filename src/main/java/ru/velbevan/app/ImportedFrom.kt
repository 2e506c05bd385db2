package ru.velbevan.app

import kotlinx.serialization.Serializable

/** Where an imported message came from: the original author and date. */
@Serializable
data class ImportedFrom(
    val name: String = "",
    val date: String? = null,
)
