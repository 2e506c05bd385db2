/*
 * Shows Compose dialogs and screens that are each driven by one nullable or boolean field on
 * AppViewModel. Each function draws nothing while its field is empty, and it closes itself by
 * clearing that field. InviteDialog reads joinCard and calls joinFromCard. QrScanScreen runs the
 * back camera, decodes each frame with ZXing and passes login links to scanQr. QrConfirmDialog
 * shows the device held in qrConfirm and calls approveQr. ChatSoundDialog edits a per-chat sound
 * string: null means the default sound, "none" means silence, and any other value is a ringtone
 * URI.
 */
package ru.velbevan.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

// ── Ссылки-приглашения, вход по QR, звук чата ────────────────────────────────

/** Карточка группы или канала по ссылке: вступить или подать заявку. */
@Composable
fun InviteDialog(vm: AppViewModel) {
    // joinCard holds a pair of invite code and chat info. Because of the early return, setting it
    // to null anywhere removes the dialog.
    val (code, info) = vm.joinCard ?: return
    // The kind "channel" switches both the member-count wording and the confirm label between
    // subscribing and joining.
    val channel = info.kind == "channel"
    AlertDialog(
        onDismissRequest = { vm.joinCard = null },
        containerColor = C.card,
        title = null,
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(User(-info.chatId, name = info.title.orEmpty(), avatar = info.avatar), 80.dp, false)
                Spacer(Modifier.height(12.dp))
                Text(info.title.orEmpty(), color = C.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(if (channel) subscribersWord(info.membersCount) else membersWord(info.membersCount), color = C.muted, fontSize = 14.sp)
                info.username?.let { Text("@$it", color = C.accentText, fontSize = 14.sp) }
                info.about?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = C.text, fontSize = 15.sp)
                }
                // The note about admin approval appears only for codes that do not start with
                // "c:". For example, "c:abc" hides it, while "abc" shows it.
                if (code.startsWith("c:").not()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Если вступление по заявке — администратор рассмотрит её.", color = C.muted, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.joinFromCard() }) { Text(if (channel) "Подписаться" else "Вступить") }
        },
        dismissButton = { TextButton(onClick = { vm.joinCard = null }) { Text("Отмена") } },
    )
}

/** Сканер QR-кода входа (velbevan://login?token=…) камерой. */
@Composable
fun QrScanScreen(vm: AppViewModel) {
    // Both BackHandler and the TopBar close action set qrScanOpen to false. That removes this
    // composable and so runs the camera onDispose below.
    if (!vm.qrScanOpen) return
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The remembered flag starts from the current permission state. The launcher result overwrites
    // it, and a grant recomposes into the camera branch.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, the permission request runs once each time the screen enters composition.
    // After a denial, only the "need camera access" text remains.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }
    BackHandler { vm.qrScanOpen = false }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (granted) {
            // The PreviewView is remembered so the same view, whose surfaceProvider is wired to
            // the Preview use case, survives recomposition.
            val preview = remember { PreviewView(ctx) }
            AndroidView({ preview }, Modifier.fillMaxSize())
            // Keyed on Unit, the camera is bound once when the granted branch appears and unbound
            // when it leaves composition.
            DisposableEffect(Unit) {
                val future = ProcessCameraProvider.getInstance(ctx)
                val executor = ContextCompat.getMainExecutor(ctx)
                val reader = QRCodeReader()
                // The listener runs on the main executor after the provider future completes, so
                // future.get() inside it returns the ready provider.
                future.addListener({
                    val provider = future.get()
                    val p = Preview.Builder().build().also { it.surfaceProvider = preview.surfaceProvider }
                    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy.
                    // Decoding on the main executor therefore only ever handles the newest frame.
                    val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    analysis.setAnalyzer(executor) { img ->
                        // Яркостная плоскость Y кадра — то, что нужно ZXing.
                        val plane = img.planes[0]
                        // Copies the rest of the Y plane's buffer. rowStride is passed as the data
                        // width, and the source crops img.width by img.height from the top-left
                        // corner, which skips any row padding.
                        val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                        val src = PlanarYUVLuminanceSource(bytes, plane.rowStride, img.height, 0, 0, img.width, img.height, false)
                        // QRCodeReader throws when a frame holds no readable code. runCatching
                        // turns that into null, so the analyzer simply waits for the next frame.
                        val text = runCatching { reader.decode(BinaryBitmap(HybridBinarizer(src))).text }.getOrNull()
                        // The image must be closed, or CameraX delivers no further frames. The
                        // bytes were already copied, so closing here is safe for the decode.
                        img.close()
                        if (text != null && text.startsWith("velbevan://login")) vm.scanQr(text)
                    }
                    runCatching {
                        // unbindAll clears earlier use cases before binding preview and analysis
                        // to the composition's lifecycle owner. Binding errors are swallowed,
                        // which leaves the black background.
                        provider.unbindAll()
                        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, p, analysis)
                    }
                }, executor)
                // Stops the camera when the screen leaves composition. Any failure while doing so
                // is ignored.
                onDispose { runCatching { future.get().unbindAll() } }
            }
        } else {
            Text("Нужен доступ к камере", Modifier.align(Alignment.Center), color = Color.White, fontSize = 16.sp)
        }
        // The white square is drawn in both branches as an aiming guide only. Decoding still scans
        // the whole frame.
        Box(Modifier.align(Alignment.Center).size(240.dp).border(3.dp, Color.White, RoundedCornerShape(20.dp)))
        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth()) {
            TopBar("Сканировать QR-код", { vm.qrScanOpen = false }, Color.Transparent)
            Text("Откройте веб-версию или приложение на компьютере и наведите камеру на QR-код.",
                Modifier.padding(horizontal = 24.dp), color = Color.White, fontSize = 14.sp)
        }
    }
}

/** Подтверждение входа на другом устройстве после сканирования. */
@Composable
fun QrConfirmDialog(vm: AppViewModel) {
    // Only the info half of qrConfirm is used here. approveQr is expected to read the rest from
    // the view model.
    val (_, info) = vm.qrConfirm ?: return
    AlertDialog(
        onDismissRequest = { vm.qrConfirm = null },
        containerColor = C.card,
        title = { Text("Войти на устройстве?", color = C.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // When the device name is blank, the platform is shown in its place.
                Text(info.device.ifBlank { info.platform }, color = C.text, fontSize = 16.sp)
                // " · ip" is appended only when an IP is present. Otherwise the line is just the
                // platform, for example "web".
                Text(info.platform + if (info.ip.isNotBlank()) " · ${info.ip}" else "", color = C.muted, fontSize = 14.sp)
                Text("Подтверждайте вход, только если QR-код показан на вашем устройстве.", color = C.muted, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = { vm.approveQr() }) { Text("Войти") } },
        dismissButton = { TextButton(onClick = { vm.qrConfirm = null }) { Text("Отмена") } },
    )
}

/** Звук уведомлений для одного чата: общий, без звука или своя мелодия. */
@Composable
fun ChatSoundDialog(vm: AppViewModel) {
    val chatId = vm.chatSoundFor ?: return
    // The result is null for the default sound, "none" for silence, or a ringtone URI string.
    val current = vm.chatSoundOf(chatId)
    // An OK result stores the picked URI. If the picker returns OK without a URI (its silent
    // choice), "none" is stored instead. Every result, including cancel, closes the dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            @Suppress("DEPRECATION")
            val uri = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            vm.setChatSound(chatId, uri?.toString() ?: "none")
        }
        vm.chatSoundFor = null
    }
    // Each pair maps a stored value to its label. The custom-tone option is built as a separate
    // row below.
    val options = listOf(null to "По умолчанию", "none" to "Без звука")
    AlertDialog(
        onDismissRequest = { vm.chatSoundFor = null },
        containerColor = C.card,
        title = { Text("Звук уведомлений", color = C.text) },
        text = {
            Column {
                // Tapping a preset saves it immediately and closes the dialog, so the Close button
                // is needed only to leave without changes.
                options.forEach { (v, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { vm.setChatSound(chatId, v); vm.chatSoundFor = null }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio is checked when the current value equals the option's value. A
                        // null value matches the default option.
                        Radio(current == v)
                        Spacer(Modifier.width(14.dp))
                        Text(label, color = C.text, fontSize = 16.sp)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The system picker preselects the current tone only when the stored value
                        // is a URI. For null or "none", the existing-URI extra is null.
                        picker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current?.takeIf { it != "none" }?.let { Uri.parse(it) }))
                    }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The custom row is checked for any value other than null and "none".
                    Radio(current != null && current != "none")
                    Spacer(Modifier.width(14.dp))
                    Text("Мелодия…", color = C.text, fontSize = 16.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.chatSoundFor = null }) { Text("Закрыть") } },
    )
}
