/*
 * Tests the update flow against files that publish places in a temp folder: an APK of fixed bytes
 * and a version.json giving its code, name, size and SHA-256. The tests drive AppViewModel,
 * UpdateWorker and the Compose screen to check the offer, the download, the refusal of a bad
 * checksum, the notification and the install intent. Each test clears the "velbevan" preferences,
 * then publishes, then builds a model, so the model starts with no stored update state. The first
 * test publishes 64 zero digits as the checksum to get a mismatch.
 */
package ru.velbevan.app

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.ui.SvoiTheme

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val dir = File(System.getProperty("java.io.tmpdir"), "velbevan-download").apply { mkdirs() }
    /**
     * 300,000 bytes cycling through 251 values, so a truncated or shifted download fails
     * assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lowercase hex of the SHA-256, 64 characters, recomputed on each read; it is the value
     * publish writes when the file should pass.
     */
    private val sha get() = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /**
     * The name is always "0." plus the code, so the default gives "0.2" and code 3 gives "0.3";
     * each call rewrites the property and both files, replacing what the stub offers.
     */
    private fun publish(sha: String, code: Int = 2) {
        System.setProperty("stub.download_dir", dir.path)
        File(dir, "velbevan.apk").writeBytes(apk)
        File(dir, "version.json").writeText("""{"versionCode":$code,"versionName":"0.$code","size":${apk.size},"signer":"release","sha256":"$sha"}""")
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedAndChecked() {
        RuntimeEnvironment.getApplication().getSharedPreferences("velbevan", 0).edit().clear().commit()
        publish(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        val vm = model()
        vm.checkForUpdate(manual = true)
        await("обновление найдено") { vm.update != null }
        assertEquals("0.2", vm.update!!.versionName)
        assertEquals(true, vm.updateDialog)
        vm.startUpdate()
        await("файл скачан") { vm.updateFile != null }
        assertArrayEquals(apk, vm.updateFile!!.readBytes())

        // A file that does not match its checksum is thrown away.
        publish("00".repeat(32))
        // Without this reset the file from the first download would remain, and the assertNull
        // below would fail even if the corrupt download were refused.
        vm.updateFile = null
        vm.checkForUpdate(manual = true)
        await("сведения обновлены") { vm.update?.sha256 == "00".repeat(32) }
        vm.startUpdate()
        await("загрузка отвергнута") { StubSession.toasts.any { "повреждён" in it } }
        assertNull(vm.updateFile)
    }

    /** M1: на Wi-Fi фоновая проверка сама скачивает версию; по уведомлению остаётся нажать «Установить». */
    @Test
    fun onWifiTheWorkerDownloadsAndTheNotificationLeadsToInstall() {
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        publish(sha)
        val vm = model()
        Prefs(app).autoUpdate = true
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Besides the install permission, an active connected Wi-Fi network is faked, the
        // condition under which the worker is expected to download by itself.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // doWork is called directly inside runBlocking rather than through WorkManager, so the
        // download and the notification are finished when it returns; single() then fails on zero
        // or several notifications.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork() })
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Нажмите, чтобы установить", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        rule.setContent { SvoiTheme { AppRoot(vm) } }
        vm.installFromNotification()
        await("файл готов") { vm.updateFile != null }
        assertArrayEquals(apk, vm.updateFile!!.readBytes())
        rule.onNodeWithText("Установить").assertExists()
    }

    /** M2: после выданного разрешения окно ведёт дальше, полоска не залипает, новая версия не берёт старый файл. */
    @Test
    fun theDialogFollowsThePermissionTheDownloadAndTheVersion() {
        app.getSharedPreferences("velbevan", 0).edit().clear().commit()
        publish(sha)
        // Install permission is denied first, so the dialog must show "Разрешить" before it can
        // offer the update.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val vm = model()
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        vm.checkForUpdate(manual = true)
        await("окно обновления") { vm.update != null && vm.updateDialog }
        rule.onNodeWithText("Разрешить").assertExists()

        // Пользователь включил разрешение в настройках и вернулся.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stopping and resuming the activity imitates the return from settings, so code that
        // re-reads the permission on resume runs again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Обновить").performClick()
        // Скачивание идёт в фоне, а его доли ждут главного потока: дать ему закончиться первым.
        repeat(500) { if (vm.updateFile == null) Thread.sleep(20) }
        Thread.sleep(300)
        await("полоска убрана") { vm.updateProgress == null }
        rule.onNodeWithText("Установить").assertExists()
        // The started activity's MIME type marks the APK install intent; with no started activity
        // the type is null and the assertion fails.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity?.type)

        // Version 3 with the same bytes must bring "Обновить" back rather than "Установить" for
        // the file already downloaded.
        publish(sha, code = 3)
        vm.checkForUpdate(manual = true)
        await("версия 0.3") { vm.update?.versionCode == 3 }
        rule.onNodeWithText("Обновить").assertExists()
    }
}
