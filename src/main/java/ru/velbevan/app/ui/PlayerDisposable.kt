/*
 * A disposable effect result that releases the ExoPlayer when the effect leaves composition or its
 * keys change.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
