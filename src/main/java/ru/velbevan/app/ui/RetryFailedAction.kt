/*
 * Retries, one at a time, each message in the list whose error flag is set; with none, nothing
 * happens.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.UiMsg

class RetryFailedAction(
    private val all: List<UiMsg>,
    private val model: AppViewModel
) : () -> Unit {
    override fun invoke() {
        val failed = all.filter { it.error }
        failed.forEach { model.retry(it) }
    }
}
