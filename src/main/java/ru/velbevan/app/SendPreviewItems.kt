/*
 * Sends each preview item in list order, waiting for each send to finish.
 */
package ru.velbevan.app

suspend fun sendPreviewItems(model: AppViewModel, items: List<UiMsg>) {
    items.forEach { item -> model.doSend(item) }
}
