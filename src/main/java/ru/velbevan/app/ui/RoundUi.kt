/*
 * Records round video messages with CameraX and plays them back in chat inside a circular frame.
 * RoundRecorder runs only while vm.roundOpen is set. It asks for camera and microphone access,
 * binds a front or back preview plus an SD Recorder to the lifecycle, and writes each take to a
 * timestamped MP4 in the cache. When the Finalize event arrives it either passes the file and its
 * capped duration to vm.sendRound or deletes it, then closes the overlay. The send choice is
 * stored in sendOnStop before the recording is stopped, so that the asynchronous callback can act
 * on it. RoundView shows an attachment as a cropped circle with a thumbnail, an optional muted
 * looping autoplay, or a tap-to-play player with a progress ring.
 */
package ru.velbevan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment
import ru.velbevan.app.R
import ru.velbevan.app.UiMsg
import java.io.File
import ru.velbevan.app.serverOrigin

// ── Round video messages ─────────────────────────────────────────────────
// CameraX records straight to an MP4 file in the cache. Playback shows the
// frame cropped to a circle with the duration inside.

private const val MAX_ROUND_SEC = 60

@Composable
fun RoundRecorder(vm: AppViewModel) {
    // The early return comes before any remember, so all state below is dropped while the overlay
    // is closed and starts fresh (front camera, no recording) each time it reopens.
    if (!vm.roundOpen) return
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The initial grant state is read once; after that, only the launcher result changes these
    // flags.
    var hasCam by remember { mutableStateOf(granted(ctx, Manifest.permission.CAMERA)) }
    var hasMic by remember { mutableStateOf(granted(ctx, Manifest.permission.RECORD_AUDIO)) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        hasCam = res[Manifest.permission.CAMERA] ?: hasCam
        // A permission missing from the result map keeps its previous value instead of becoming
        // false.
        hasMic = res[Manifest.permission.RECORD_AUDIO] ?: hasMic
        // Only the camera is mandatory; without the microphone the overlay stays open and the take
        // is recorded without audio.
        if (!hasCam) { vm.toast("Нужен доступ к камере"); vm.roundOpen = false }
    }
    // Keyed on Unit, so the request fires once per opening, and it asks for both permissions even
    // if only one is missing.
    LaunchedEffect(Unit) {
        if (!hasCam || !hasMic) {
            permLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }
    }

    var facing by remember { mutableStateOf(true) } // true = front
    var recording by remember { mutableStateOf<Recording?>(null) }
    // Read by the Finalize callback, so it must be set before Recording.stop is called.
    var sendOnStop by remember { mutableStateOf(false) }
    // Wall-clock start in milliseconds, shared by the on-screen timer and the duration sent with
    // the file.
    var startedAt by remember { mutableStateOf(0L) }
    var elapsed by remember { mutableFloatStateOf(0f) }
    var provider by remember { mutableStateOf<ProcessCameraProvider?>(null) }

    // Remembered so rebinding after a camera flip reuses the same view. FILL_CENTER crops the
    // frame to fill the square that is then clipped to a circle, and COMPATIBLE mode renders into
    // a TextureView, which the clip applies to.
    val previewView = remember {
        PreviewView(ctx).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // SD recorder, falling back to a lower (or else higher) quality.
    val capture = remember {
        // One VideoCapture is kept for the whole session, so each rebind reuses the same Recorder.
        VideoCapture.withOutput(
            Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.from(
                        Quality.SD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                    )
                )
                .build()
        )
    }

    // Re-runs when the camera permission arrives or the facing flips; each run rebinds from
    // scratch.
    LaunchedEffect(hasCam, facing) {
        if (!hasCam) return@LaunchedEffect
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor, so the state writes and the bindToLifecycle call
        // happen on the UI thread.
        future.addListener({
            // If the provider cannot be obtained, the listener just returns and the overlay stays
            // open without a preview.
            val p = try { future.get() } catch (e: Throwable) { return@addListener }
            provider = p
            try {
                // Clears the previous binding so preview and capture can be attached to the newly
                // selected camera.
                p.unbindAll()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val selector = if (facing) CameraSelector.DEFAULT_FRONT_CAMERA
                               else CameraSelector.DEFAULT_BACK_CAMERA
                p.bindToLifecycle(lifecycleOwner, selector, preview, capture)
            } catch (e: Throwable) {
                vm.toast("Камера недоступна")
                vm.roundOpen = false
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    // Runs when the overlay leaves composition. Clearing sendOnStop first means the Finalize
    // caused by this stop deletes the file rather than sending it.
    DisposableEffect(Unit) {
        onDispose {
            sendOnStop = false
            try { recording?.stop() } catch (e: Throwable) {}
            try { provider?.unbindAll() } catch (e: Throwable) {}
        }
    }

    // With no active recording it simply closes the overlay. Otherwise the overlay stays open
    // until the Finalize callback clears recording and roundOpen.
    fun stopRecording(send: Boolean) {
        val rec = recording
        if (rec == null) { vm.roundOpen = false; return }
        sendOnStop = send
        rec.stop() // Finalize event completes (and optionally sends) the recording
    }

    // Elapsed timer + hard 60s cap
    LaunchedEffect(recording) {
        // Restarted whenever recording changes and polled every 100 ms. For example, at startedAt
        // + 60000 ms elapsed is 60.0, so the take is stopped and sent. The break keeps stop from
        // being called again while Finalize is pending.
        while (recording != null) {
            elapsed = (System.currentTimeMillis() - startedAt) / 1000f
            if (elapsed >= MAX_ROUND_SEC) { stopRecording(true); break }
            delay(100)
        }
    }

    // Back discards the take: it stops without sending, or just closes the overlay when idle.
    BackHandler { stopRecording(false) }

    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.82f)).clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The circular preview
            Box(contentAlignment = Alignment.Center) {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.size(290.dp).clip(CircleShape)
                )
                // The 306 dp canvas is 16 dp wider than the 290 dp preview, so the ring sits just
                // outside the clipped circle.
                androidx.compose.foundation.Canvas(Modifier.size(306.dp)) {
                    drawArc(Color.White.copy(alpha = 0.18f), 0f, 360f, false,
                        style = Stroke(width = 4.dp.toPx()))
                    if (recording != null) {
                        // The red arc starts at the top and sweeps clockwise in proportion to the
                        // time used; at 15 s it covers 360 × 15/60 = 90°.
                        drawArc(Color(0xFFFF4B5C), -90f, 360f * (elapsed / MAX_ROUND_SEC),
                            false, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            Text(
                if (recording != null) "● ${fmtSec(elapsed.toDouble())}" else "Видеосообщение",
                color = if (recording != null) Color(0xFFFF6B78) else Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
            // Warns that the take will be silent when microphone access was refused.
            if (!hasMic) {
                Text("без звука — нет доступа к микрофону",
                    color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            }

            Spacer(Modifier.height(26.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                RoundBtn(R.drawable.ic_close, Color.White.copy(alpha = 0.18f), 54.dp) {
                    stopRecording(false)
                }
                // While idle the row shows record and flip buttons. While recording it shows send
                // and a spacer of the flip button's size, keeping the row width stable.
                if (recording == null) {
                    // Big red record button
                    Box(
                        Modifier.size(78.dp).shadow(16.dp, CircleShape, ambientColor = Color.Red, spotColor = Color.Red)
                            .clip(CircleShape).background(Color.White).padding(6.dp).clip(CircleShape)
                            .background(Color(0xFFFF3B4E))
                            .clickable {
                                // mkdirs makes sure the cache subfolder exists. The start time in
                                // the name keeps successive takes from overwriting each other.
                                val dir = File(ctx.cacheDir, "media").apply { mkdirs() }
                                val file = File(dir, "round_${System.currentTimeMillis()}.mp4")
                                var pending: PendingRecording = capture.output
                                    .prepareRecording(ctx, FileOutputOptions.Builder(file).build())
                                // Audio is enabled only when the microphone permission was
                                // granted.
                                if (hasMic) pending = pending.withAudioEnabled()
                                // Set before start so that the timer loop, which is triggered by
                                // the recording change, measures from the right base.
                                startedAt = System.currentTimeMillis()
                                // Events arrive on the main executor, and only Finalize is
                                // handled.
                                recording = pending.start(ContextCompat.getMainExecutor(ctx)) { ev ->
                                    if (ev is VideoRecordEvent.Finalize) {
                                        // Measured up to finalization and capped at 60. A
                                        // cap-triggered stop that finalizes at 60.3 s sends 60.0.
                                        val dt = (System.currentTimeMillis() - startedAt) / 1000.0
                                        // Sends only when the recorder reports no error and a send
                                        // was requested. A cancel, back press, dispose or error
                                        // deletes the file.
                                        if (!ev.hasError() && sendOnStop) vm.sendRound(file, minOf(dt, MAX_ROUND_SEC.toDouble()))
                                        else file.delete()
                                        // Clearing recording ends the timer loop and restores the
                                        // idle buttons. The overlay closes whatever the outcome.
                                        recording = null
                                        vm.roundOpen = false
                                    }
                                }
                            }
                    )
                    // Flipping facing re-keys the binding effect. It is offered only while idle,
                    // so a running take is never rebound.
                    RoundBtn(R.drawable.ic_refresh, Color.White.copy(alpha = 0.18f), 54.dp) {
                        facing = !facing
                    }
                } else {
                    // while recording: stop & send
                    Box(
                        Modifier.size(78.dp).shadow(16.dp, CircleShape, ambientColor = C.accent, spotColor = C.accent)
                            .clip(CircleShape).background(accentGradient)
                            .clickable { stopRecording(true) },
                        contentAlignment = Alignment.Center
                    ) { Ico(R.drawable.ic_send, Color.White, 32.dp) }
                    Spacer(Modifier.size(54.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                if (recording == null) "Нажмите красную кнопку, чтобы записать (до минуты)"
                else "Нажмите ➤, чтобы отправить",
                color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp
            )
        }
    }
}

/**
 * True only when the permission is currently granted to the app.
 */
private fun granted(ctx: Context, perm: String) =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

/**
 * Circular translucent button with a thin white outline and a centered white icon.
 */
@Composable
private fun RoundBtn(icon: Int, bg: Color, size: Dp, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(bg)
            .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Ico(icon, Color.White, 26.dp) }
}

// ── "Кружочек" in the chat ────────────────────────────────────────────────
@Composable
fun RoundView(att: Attachment, m: UiMsg, uploading: Boolean) {
    val ctx = LocalContext.current
    // Keyed on m.id, so state left over from another message does not carry over, and each message
    // starts stopped at zero.
    var playing by remember(m.id) { mutableStateOf(false) }
    var progress by remember(m.id) { mutableFloatStateOf(0f) }

    val sz = 220.dp
    // Missing or non-positive dimensions become 1, which avoids dividing by zero below.
    val w = (att.width ?: 1).coerceAtLeast(1)
    val h = (att.height ?: 1).coerceAtLeast(1)
    // fill the circle (crop the short side to a square)
    val fillW = if (w >= h) sz * (w.toFloat() / h) else sz
    val fillH = if (h > w) sz * (h.toFloat() / w) else sz

    // The outer box is 8 dp larger than the circle to leave room for the progress ring.
    Box(Modifier.padding(vertical = 2.dp).size(sz + 8.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(sz).clip(CircleShape).background(Color.Black)
                .clickable(enabled = !uploading && m.id != null) { playing = !playing },
            contentAlignment = Alignment.Center
        ) {
            // Entering this branch creates a player and leaving it releases the player, so pausing
            // by tap discards playback position.
            if (playing) {
                // One player per message survives recompositions while playing. It streams from
                // the server origin joined with att.url.
                val player = remember(m.id) {
                    ExoPlayer.Builder(ctx).build().apply {
                        setMediaItem(MediaItem.fromUri("${serverOrigin(ctx)}${att.url}"))
                        prepare(); play()
                    }
                }
                DisposableEffect(player) {
                    val lis = object : Player.Listener {
                        override fun onPlaybackStateChanged(s: Int) {
                            // At the end, resetting playing removes this branch, which releases
                            // the player through onDispose and brings back the thumbnail.
                            if (s == Player.STATE_ENDED) { playing = false; progress = 0f }
                        }
                    }
                    player.addListener(lis)
                    onDispose { player.removeListener(lis); player.release() }
                }
                // The duration guard skips polls made before the duration is known; for example,
                // position 3000 of 12000 ms gives 0.25. The loop is cancelled when playback leaves
                // composition.
                LaunchedEffect(player) {
                    while (true) {
                        val dur = player.duration
                        if (dur > 0L) progress = player.currentPosition.toFloat() / dur
                        delay(80)
                    }
                }
                // requiredSize lets the texture exceed the 220 dp parent while staying centered,
                // so the circle clip crops the overflow on the long side.
                AndroidView(
                    factory = { c -> TextureView(c).also { player.setVideoTextureView(it) } },
                    modifier = Modifier.requiredSize(fillW, fillH)
                )
            } else {
                val thumb = att.thumb
                // Muted inline autoplay when the settings allow it for this file size.
                val autoplaying = AppSettings.autoplayVideo && !uploading && m.id != null &&
                    !att.url.startsWith("content:") && AppSettings.autoVideo(att.size)
                // The thumbnail is drawn first, so the autoplay video covers it once frames
                // arrive.
                if (thumb != null) {
                    AsyncImage(
                        model = "${serverOrigin(ctx)}$thumb", contentDescription = null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                    )
                }
                if (autoplaying) {
                    // A separate muted looping player. Tapping to play removes this branch and
                    // releases it, so a message holds at most one player at a time.
                    val aref = remember(m.id) {
                        ExoPlayer.Builder(ctx).build().apply {
                            setMediaItem(MediaItem.fromUri("${serverOrigin(ctx)}${att.url}"))
                            volume = 0f; repeatMode = Player.REPEAT_MODE_ALL; prepare(); play()
                        }
                    }
                    DisposableEffect(aref) { onDispose { aref.release() } }
                    AndroidView(
                        factory = { c -> TextureView(c).also { aref.setVideoTextureView(it) } },
                        modifier = Modifier.requiredSize(fillW, fillH)
                    )
                }
                // Only one overlay shows, in this order of precedence: upload spinner, then mute
                // pill, then play badge.
                if (uploading) {
                    CircularProgressIndicator(Modifier.size(42.dp), color = Color.White, strokeWidth = 3.dp)
                } else if (autoplaying) {
                    // muted indicator pill centered at the top
                    Box(
                        Modifier.align(Alignment.TopCenter).padding(top = 16.dp)
                            .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                            .padding(5.dp),
                        contentAlignment = Alignment.TopStart
                    ) { Ico(R.drawable.ic_volume_off, Color.White, 16.dp) }
                } else {
                    // small play badge
                    Box(
                        Modifier.size(52.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center
                    ) { Ico(R.drawable.ic_play, Color.White, 30.dp) }
                }
            }
            // timestamp inside the circle
            val dur = if (playing) (att.duration ?: 0.0) * progress else (att.duration ?: 0.0)
            // While playing this shows elapsed time, duration × progress (12 s at 0.25 shows 3 s);
            // otherwise it shows the full length, or 0 when the duration is missing.
            Text(
                fmtSec(dur),
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White, fontSize = 12.sp
            )
        }
        // The progress ring is inset 2 dp within the larger outer box, outside the clipped video,
        // and grows clockwise from the top.
        if (playing) {
            androidx.compose.foundation.Canvas(Modifier.size(sz + 8.dp)) {
                drawArc(Color.White, -90f, 360f * progress, false,
                    topLeft = androidx.compose.ui.geometry.Offset(2.dp.toPx(), 2.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
    }
}
