/*
 * Provides full-screen photo and video viewers built on one private frame. ViewerFrame opens an
 * edge-to-edge black dialog, draws the content and overlays a close button plus optional actions.
 * PhotoViewer loads an image from the server origin plus the attachment path. VideoViewer owns an
 * ExoPlayer tied to that path and releases it when the player leaves composition.
 */
package ru.velbevan.app.ui

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import ru.velbevan.app.Attachment
import ru.velbevan.app.R
import ru.velbevan.app.serverOrigin

/** Полноэкранное окно просмотрщика: чёрный фон, «закрыть» сверху, [actions] справа. */
@Composable
private fun ViewerFrame(onClose: () -> Unit, actions: @Composable () -> Unit = {}, content: @Composable () -> Unit) {
    // Turning both flags off lets the dialog cover the whole screen, including the area behind the
    // system bars, which is why the button row adds statusBarsPadding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        BackHandler(onBack = onClose)
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The content is drawn first so that the button row sits on top of it in the Box.
            content()
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundIcon(R.drawable.ic_close, Color.White, onClick = onClose)
                Spacer(Modifier.weight(1f))
                actions()
            }
        }
    }
}

/** Фото во весь экран; [onSave] — скачать. */
@Composable
fun PhotoViewer(attachment: Attachment, onClose: () -> Unit, onSave: () -> Unit) {
    ViewerFrame(onClose, actions = { RoundIcon(R.drawable.ic_download, Color.White, onClick = onSave) }) {
        // The URL is plain string concatenation, so attachment.url must be a path under
        // serverOrigin.
        AsyncImage(model = serverOrigin(LocalContext.current) + attachment.url, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

/** Видео во весь экран, воспроизводится сразу. */
@Composable
fun VideoViewer(attachment: Attachment, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The player is keyed on the URL. A new attachment URL builds a new player, and the
    // DisposableEffect below releases the old one because its key changes.
    val player = remember(attachment.url) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(serverOrigin(ctx) + attachment.url))
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    ViewerFrame(onClose) {
        // The player renders into the TextureView that factory creates once, inset 64 dp at the
        // top and bottom inside the black frame.
        AndroidView(factory = { c -> TextureView(c).also { player.setVideoTextureView(it) } },
            modifier = Modifier.fillMaxSize().padding(vertical = 64.dp))
    }
}
