// Stand-in for the phone's camera and its video encoder, which the host (Robolectric) lacks: Robolectric shadows
// of the CameraX calls RoundRecorder makes, written from those calls. Binding to the front or back lens succeeds
// (the last lens is kept in `lens`); a recording started on a VideoCapture writes a few placeholder bytes to its
// file when stopped and reports Finalize without error, as a finished clip would. Tests take it with
// @Config(shadows = [CameraStandIn.Provider::class, CameraStandIn.Pending::class, CameraStandIn.Rec::class]).
package ru.velbevan.stub.camera

import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import androidx.lifecycle.LifecycleOwner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.concurrent.Executor

object CameraStandIn {
    /** Линза последней привязки (CameraSelector.LENS_FACING_*). */
    @Volatile var lens: Int? = null
    private val running = HashMap<Recording, Pair<PendingRecording, Pair<Executor, Consumer<VideoRecordEvent>>>>()

    private fun hidden(c: Class<*>, name: String, vararg types: Class<*>) = c.getDeclaredMethod(name, *types).apply { isAccessible = true }

    @Implements(ProcessCameraProvider::class)
    class Provider {
        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? { lens = selector.lensFacing; return null }
    }

    @Implements(PendingRecording::class)
    class Pending {
        @RealObject lateinit var real: PendingRecording

        @Implementation
        fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
            val rec = hidden(Recording::class.java, "from", PendingRecording::class.java, Long::class.java).invoke(null, real, 1L) as Recording
            running[rec] = real to (executor to listener)
            return rec
        }
    }

    @Implements(Recording::class)
    class Rec {
        @RealObject lateinit var real: Recording

        @Implementation
        fun stop() {
            val (pending, to) = running.remove(real) ?: return
            val out = hidden(PendingRecording::class.java, "getOutputOptions").invoke(pending) as FileOutputOptions
            // Writes 1024 zero bytes and sends only Finalize, unlike CameraX, which records
            // encoded video and sends Start and Status events before Finalize.
            out.file.writeBytes(ByteArray(1024))
            val audio = hidden(AudioStats::class.java, "of", Int::class.java, Throwable::class.java, Double::class.java, Long::class.java)
                .invoke(null, AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0L)
            val stats = hidden(RecordingStats::class.java, "of", Long::class.java, Long::class.java, AudioStats::class.java).invoke(null, 0L, 1024L, audio)
            val results = hidden(OutputResults::class.java, "of", Uri::class.java).invoke(null, Uri.fromFile(out.file))
            val event = hidden(VideoRecordEvent::class.java, "finalize", OutputOptions::class.java, RecordingStats::class.java, OutputResults::class.java)
                .invoke(null, out, stats, results) as VideoRecordEvent
            to.first.execute { to.second.accept(event) }
        }
    }
}
