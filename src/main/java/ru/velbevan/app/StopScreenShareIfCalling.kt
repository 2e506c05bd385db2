/*
 * Stops screen sharing only when callScreen is true.
 */
package ru.velbevan.app

internal fun AppViewModel.stopScreenShareIfCalling() { if (callScreen) stopScreenShare() }
