/*
 * The single test starts the stub server on the chosen port, stores its url in Prefs and gives
 * WorkManager a test instance, all before MainActivity is launched. It then waits for text to
 * appear, saves the root node as a PNG and prints every text in the semantics tree. texts walks
 * the tree recursively. The server is stopped only after the activity scenario has closed.
 */
package ru.velbevan.app.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.velbevan.app.MainActivity
import ru.velbevan.app.Prefs
import ru.velbevan.stub.StubServer

/**
 * The start command's host, not a test: starts the stub server on localhost, launches MainActivity
 * on Robolectric (the phone's stand-in) pointed at it, writes a PNG of the first screen and prints
 * the texts on it. Surefire runs it only when asked for by name (README, "Start").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // start.port defaults to 8080; a value that is not a number throws NumberFormatException.
        val server = StubServer.start(System.getProperty("start.port", "8080").toInt())
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = server.url
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        ActivityScenario.launch(MainActivity::class.java).use {
            // The root is looked up again on each call, so every read sees the tree as it is at
            // that moment.
            val root = { rule.onAllNodes(isRoot())[0] }
            // The first screen is up once the loading page has given way to one with text.
            rule.waitUntil(15_000) { texts(root().fetchSemanticsNode()).size > 1 }
            rule.waitForIdle()
            val png = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
            // The quality argument of 100 is ignored for PNG, which is lossless.
            png.outputStream().use { root().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Server: ${server.url}\nScreen: $png")
            texts(root().fetchSemanticsNode()).forEach { println("  $it") }
        }
        server.stop()
    }

    /**
     * Depth-first: a node's Text entries come first, then its editable text if any, then its
     * children's texts in order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            n.children.flatMap(::texts)
}
