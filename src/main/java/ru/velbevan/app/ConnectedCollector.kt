/*
 * Passes each emitted connection flag to the view model's setConnected.
 */
package ru.velbevan.app

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedCollector(
    private val model: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = model.setConnected(value)
}
