/*
 * Ends a story video's effect by detaching its end listener and then releasing the player.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class StoryVideoDisposable(private val player: ExoPlayer, private val listener: StoryVideoListener) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
