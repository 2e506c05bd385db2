/*
 * Checks that avatar images are loaded from the configured server. A user uploads a red 64×64 PNG
 * through the view model, then the Avatar composable is rendered. The test waits until Coil's
 * memory cache holds an entry keyed by the stub server URL plus the avatar path. Native graphics
 * mode makes Bitmap drawing and PNG compression produce real pixels.
 */
package ru.velbevan.app

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import coil.imageLoader
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.server
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.Avatar
import ru.velbevan.app.ui.SvoiTheme

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaOriginTest {
    @get:Rule val rule = createComposeRule()

    /** Загруженная аватарка рисуется с того сервера, на который настроено приложение. */
    @Test
    fun anUploadedAvatarIsDrawnFromTheConfiguredServer() {
        val app = RuntimeEnvironment.getApplication()
        // Preferences are cleared so that the model starts with no values left by earlier tests.
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        val vm = model()
        signIn(vm, "+7 900 130-00-01", "Ася")
        val photo = File(app.cacheDir, "me.png")
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.uploadAvatar(Uri.fromFile(photo))
        // uploadAvatar returns before the server answers, hence the wait on me.avatar.
        await("аватарка загружена") { vm.me?.avatar != null }

        rule.setContent { SvoiTheme { Avatar(vm.me, 96.dp) } }
        // Coil кладёт в память только скачанную и раскодированную картинку, под её адресом.
        val url = server.url + vm.me!!.avatar
        // The key equals server.url plus the avatar path only if the app built the image address
        // on that same base. An image taken from any other address would be cached under another
        // key, and the wait would time out after 20 s.
        rule.waitUntil(20_000) { app.imageLoader.memoryCache?.keys?.any { it.key == url } == true }
        vm.onBackground()
    }
}
