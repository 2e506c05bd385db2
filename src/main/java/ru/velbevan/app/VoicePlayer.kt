/*
 * Plays one voice recording at a time through a single ExoPlayer, tagged with a key chosen by the
 * caller. toggle pauses or resumes when the key matches the current one; otherwise it releases the
 * old player and builds a new one. stop releases the player and clears the key, and the player's
 * end and error callbacks call stop. The stored speed is applied to each new player. The read-only
 * properties return false or 0 when there is no player or the player throws.
 */
package ru.velbevan.app

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/**
 * Общий плеер голосовых: одна дорожка за раз, ExoPlayer, скорость.
 */
class VoicePlayer(private val context: Context) {

    /**
     * This is non-null only between a successful setup in toggle and the next stop.
     */
    private var player: ExoPlayer? = null
    var key: String? = null
        private set
    /**
     * A new speed takes effect on the live player at once and is kept for players built later.
     */
    var speed: Float = 1f
        set(v) {
            field = v
            runCatching { player?.setPlaybackSpeed(v) }
        }

    val isPlaying: Boolean get() = runCatching { player?.isPlaying == true }.getOrDefault(false)
    val position: Int get() = runCatching { (player?.currentPosition ?: 0L).toInt() }.getOrDefault(0)
    /**
     * A duration that is still unknown comes back negative from ExoPlayer and is clamped to 0.
     */
    val duration: Int get() = runCatching { (player?.duration ?: 0L).coerceAtLeast(0L).toInt() }.getOrDefault(0)

    fun toggle(key: String, path: String, onError: (String) -> Unit, onDone: () -> Unit) {
        val cur = player
        if (this.key == key && cur != null) {
            if (cur.isPlaying) cur.pause() else {
                // A track that has ended is rewound to the start before it plays again.
                if (cur.playbackState == Player.STATE_ENDED) cur.seekTo(0)
                cur.play()
            }
            return
        }
        // The previous player is released before the new key is recorded, because stop clears key.
        stop()
        this.key = key
        try {
            val p = ExoPlayer.Builder(context).build()
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The identity check ignores late callbacks from a player that has since been
                    // replaced.
                    if (state == Player.STATE_ENDED && player === p) {
                        stop()
                        onDone()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (player === p) stop()
                    // The error code name loses its prefix and is lowercased, so
                    // ERROR_CODE_TIMEOUT becomes "timeout".
                    onError(error.errorCodeName.removePrefix("ERROR_CODE_").lowercase())
                }
            })
            // A path starting with "/" is treated as a local file; anything else is parsed as a
            // URI string.
            p.setMediaItem(MediaItem.fromUri(if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(path)))
            p.setPlaybackSpeed(speed)
            // The player is assigned before prepare, so the listener's identity checks match this
            // player.
            player = p
            p.prepare()
            p.play()
        } catch (e: Exception) {
            stop()
            onError(e.javaClass.simpleName)
        }
    }

    fun seek(fraction: Float) {
        val p = player ?: return
        // The target is a fraction of the duration; for example, 0.5 of 60000 ms seeks to 30000
        // ms.
        runCatching { p.seekTo((p.duration * fraction).toLong()) }
    }

    /**
     * With no player this only resets the fields.
     */
    fun stop() {
        runCatching { player?.release() }
        player = null
        key = null
    }
}
