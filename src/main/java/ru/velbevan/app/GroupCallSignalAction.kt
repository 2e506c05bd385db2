/*
 * Hands one peer's signaling message to the group call engine and discards any exception it
 * throws.
 */
package ru.velbevan.app

import kotlinx.serialization.json.JsonObject

internal class GroupCallSignalAction(
    private val engine: GroupCallEngine,
    private val from: Int,
    private val data: JsonObject,
) {
        suspend fun run() {
        runCatching { engine.handleSignal(from, data) }
    }
}
