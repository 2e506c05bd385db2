/*
 * Groups ReaderItem lists for readers and reactions; missing keys default to empty lists and
 * false.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class Readers(
    val readers: List<ReaderItem> = emptyList(),
    val reacted: List<ReaderItem> = emptyList(),
    val available: Boolean = false,
)
