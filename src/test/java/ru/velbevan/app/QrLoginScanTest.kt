/*
 * Tests approving a web login by scanning its QR code in the device settings. ShadowQrAnalysis
 * replaces ImageAnalysis.setAnalyzer, so the analyzer the scanner installs is stored in a static
 * field and receives no camera frames. The test calls that analyzer itself with a frame built by
 * frame(). A login token is first requested from the stub server with plain OkHttp, and the
 * scanned link carries it. After the user confirms, the server must report the token as approved
 * and the scanner must be gone.
 */
package ru.velbevan.app

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SvoiTheme
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** Кадр камеры для анализатора сканера: его берёт тест, кадр с QR-кодом подаёт сам. */
@Implements(ImageAnalysis::class)
class ShadowQrAnalysis {
    /**
     * The executor is ignored because the test calls analyze itself. Nothing in this file resets
     * last, so it holds the analyzer installed most recently.
     */
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { last = analyzer }
    companion object { var last: ImageAnalysis.Analyzer? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowQrAnalysis::class])
class QrLoginScanTest {
    @get:Rule val rule = createComposeRule()

    /** Серый кадр 240×240 с QR-кодом [text]: плоскость Y, как её даёт камера. */
    private fun frame(text: String): ImageProxy {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixels are stored row by row: index it maps to column it % 240 and row it / 240. A set
        // module becomes 0 (black), and an unset one becomes -1, which is 255 (white) as an
        // unsigned byte.
        val y = ByteArray(240 * 240) { if (m[it % 240, it / 240]) 0 else -1 }
        // A single Y plane with row stride equal to the width and pixel stride 1, so the buffer
        // has no padding.
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 240
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        // Only the size, format, crop and plane members return real values. getImageInfo throws
        // and getImage returns null, so the scanner's analyzer must not need them.
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = android.graphics.Rect(0, 0, 240, 240)
            override fun setCropRect(rect: android.graphics.Rect?) {}
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getHeight() = 240
            override fun getWidth() = 240
            override fun getPlanes() = arrayOf(plane)
            override fun getImageInfo(): ImageInfo = error("не нужен")
            override fun getImage() = null
        }
    }

    @Test
    fun scannedLoginCodeAsksAndApprovesTheWebLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val http = OkHttpClient()
        // The token is taken from the JSON reply to a POST that names a device. That device name
        // is what the confirmation shows later.
        val token = JSONObject(http.newCall(Request.Builder().url(server.url + "/stub/qr")
            .post("""{"device":"Chrome"}""".toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()).getString("token")
        val vm = model()
        signIn(vm, "+7 900 160-00-03", "Нина")
        vm.acceptConsent()
        // The tab and the settings page are set directly so that AppRoot opens on the devices
        // page.
        vm.tab = MainTab.Settings
        vm.settingsPage = SettingsPage.Devices
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        rule.onNodeWithText("Подключить устройство").performClick()
        rule.onNodeWithText("Сканировать QR-код").assertExists()
        // The analyzer is installed only after the scanner screen opens, so the test waits for it
        // before sending a frame.
        await("анализатор кадров") { ShadowQrAnalysis.last != null }
        // The link uses the app's scheme with the token as a query parameter. Decoding it must
        // fill qrConfirm.
        ShadowQrAnalysis.last!!.analyze(frame("velbevan://login?token=$token"))
        await("подтверждение") { vm.qrConfirm != null }
        rule.onNodeWithText("Chrome").assertExists()
        rule.onNodeWithText("Войти").performClick()
        // The token's status on the stub server is polled until approved becomes true.
        await("вход одобрен") {
            JSONObject(http.newCall(Request.Builder().url(server.url + "/stub/qr/$token").build()).execute().body!!.string()).getBoolean("approved")
        }
        // After approval the scanner screen is closed.
        rule.onNodeWithText("Сканировать QR-код").assertDoesNotExist()
    }
}
