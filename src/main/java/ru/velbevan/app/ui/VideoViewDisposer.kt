package ru.velbevan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer
import ru.velbevan.app.ProxySink

/** Detaches the renderer from the ProxySink if it is still the target, then releases it. */
internal class VideoViewDisposer(
    private val sink: ProxySink,
    private val renderer: SurfaceViewRenderer,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    /**
     * Clears the target only while it still points at this renderer, so a renderer attached later
     * stays attached. Release failures are swallowed.
     */
    override fun dispose() { if (sink.target === renderer) sink.target = null; runCatching { renderer.release() } }
}
