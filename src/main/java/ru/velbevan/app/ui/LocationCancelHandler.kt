/*
 * Serves as a cancellation callback taking an optional cause, and whatever the cause it
 * unregisters the location listener, ignoring any failure.
 */
package ru.velbevan.app.ui

import android.location.LocationManager
import kotlinx.coroutines.CoroutineScope

internal class LocationCancelHandler(
  private val scope: CoroutineScope,
  private val manager: LocationManager,
  private val listener: CurrentLocationListener,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) { runCatching { manager.removeUpdates(listener) } }
}
