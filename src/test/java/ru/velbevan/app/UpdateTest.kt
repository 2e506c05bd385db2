package ru.velbevan.app

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velbevan.app.StubSession.await
import ru.velbevan.app.StubSession.model

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "velbevan-download").apply { mkdirs() }
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    private fun publish(sha: String) {
        System.setProperty("stub.download_dir", dir.path)
        File(dir, "velbevan.apk").writeBytes(apk)
        File(dir, "version.json").writeText("""{"versionCode":2,"versionName":"0.2","size":${apk.size},"signer":"release","sha256":"$sha"}""")
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedAndChecked() {
        RuntimeEnvironment.getApplication().getSharedPreferences("velbevan", 0).edit().clear().commit()
        publish(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        val vm = model()
        val toasts = mutableListOf<String>()
        vm.viewModelScope.launch { vm.toasts.collect { toasts += it } }
        vm.checkForUpdate(manual = true)
        await("обновление найдено") { vm.update != null }
        assertEquals("0.2", vm.update!!.versionName)
        assertEquals(true, vm.updateDialog)
        vm.startUpdate()
        await("файл скачан") { vm.updateFile != null }
        assertArrayEquals(apk, vm.updateFile!!.readBytes())

        // A file that does not match its checksum is thrown away.
        publish("00".repeat(32))
        vm.updateFile = null
        vm.checkForUpdate(manual = true)
        await("сведения обновлены") { vm.update?.sha256 == "00".repeat(32) }
        vm.startUpdate()
        await("загрузка отвергнута") { toasts.any { "повреждён" in it } }
        assertNull(vm.updateFile)
    }
}
