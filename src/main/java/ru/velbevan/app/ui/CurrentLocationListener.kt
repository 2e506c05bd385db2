/*
 * Suspends-to-result helper: resumes a waiting coroutine with the first reported location, then
 * unregisters itself, while the shared done flag prevents a second resume.
 */
package ru.velbevan.app.ui

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class CurrentLocationListener(
  private val done: Ref.BooleanRef,
  private val cont: CancellableContinuation<Location?>,
  private val locationManager: LocationManager,
) : LocationListener {
  override fun onLocationChanged(loc: Location) {
    // done is checked and set before resuming because a continuation may resume only once, so
    // later fixes do nothing; a removeUpdates failure is swallowed so the resume still happens.
    if (!done.element) { done.element = true; runCatching { locationManager.removeUpdates(this) }; cont.resume(loc) }
  }
  override fun onProviderEnabled(provider: String) {}
  override fun onProviderDisabled(provider: String) {}
  @Deprecated("old API")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
