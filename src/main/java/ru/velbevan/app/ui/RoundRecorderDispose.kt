/*
 * Compose dispose callback that stops any active recording and unbinds the camera when the effect
 * leaves composition.
 */
package ru.velbevan.app.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class RoundRecorderDispose(
  private val scope: DisposableEffectScope,
  private val recordingState: MutableState<Recording?>,
  private val sendOnStopState: MutableState<Boolean>,
  private val providerState: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
  override fun dispose() {
    // The send flag is set false before stop(), so anything reading it after the stop sees false;
    // stop errors are ignored.
    recordingState.value?.let { sendOnStopState.value = false; runCatching { it.stop() } }
    // Runs even with no recording; a null provider is skipped.
    runCatching { providerState.value?.unbindAll() }
  }
}
