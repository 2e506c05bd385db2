/*
 * Serializable response holding the integer values reported as deleted.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * Decodes to an empty list when the deleted field is missing.
 */
@Serializable data class DeleteManyResponse(val deleted: List<Int> = emptyList())
