/*
 * On dispose, unregisters the listener first and then releases the player, which is unusable
 * afterwards.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RoundViewPlayerDispose(
  private val player: ExoPlayer,
  private val listener: RoundViewPlayerListener,
) : DisposableEffectResult {
  override fun dispose() { player.removeListener(listener); player.release() }
}
