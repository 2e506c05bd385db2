/*
 * Releases the ExoPlayer when the Compose effect is disposed; it is unusable afterwards.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RoundViewMediaDispose(
  private val mediaPlayer: ExoPlayer,
) : DisposableEffectResult {
  override fun dispose() { mediaPlayer.release() }
}
