/*
 * Forwards each JSON event a flow emits to the view model's event handler.
 */
package ru.velbevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class AppViewModelEventCollector(
    private val model: AppViewModel,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) = model.handleEvent(value)
}
