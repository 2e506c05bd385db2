package ru.velbevan.app

/**
 * busy is cleared in finally, even when block throws something other than ApiException.
 */
private suspend fun AppViewModel.runBusy(block: suspend () -> Unit) { try { block() } catch (e: ApiException) { error = e.message } finally { busy = false } }
