/*
 * Calls onEnd both when playback reaches its end and on any playback error, treating both alike.
 */
package ru.velbevan.app.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class StoryVideoListener(private val onEnd: () -> Unit) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onEnd() }
    override fun onPlayerError(error: PlaybackException) { onEnd() }
}
