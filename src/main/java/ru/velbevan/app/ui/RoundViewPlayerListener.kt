/*
 * Mirrors ExoPlayer events into Compose state: reaching the end clears playing and resets progress
 * to 0, while an error only clears playing.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class RoundViewPlayerListener(
  private val playingState: MutableState<Boolean>,
  private val progressState: MutableFloatState,
) : Player.Listener {
  override fun onPlaybackStateChanged(state: Int) {
    if (state == Player.STATE_ENDED) { playingState.value = false; progressState.floatValue = 0f }
  }
  override fun onPlayerError(error: PlaybackException) { playingState.value = false }
}
