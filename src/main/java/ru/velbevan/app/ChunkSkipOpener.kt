package ru.velbevan.app

import android.app.Application
import android.net.Uri
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class ChunkSkipOpener(
    private val app: Application,
    private val uri: Uri,
    private val offset: Ref.LongRef,
) {
        /**
         * The caller owns and closes the returned stream; if skip stalls, it sits before the
         * offset.
         */
        fun open(): InputStream? {
        val st = app.contentResolver.openInputStream(uri) ?: return null
        // Skip to the resume offset; stop early if the stream cannot skip further.
        var s = offset.element
        while (s > 0) {
            val k = st.skip(s)
            if (k <= 0) break
            s -= k
        }
        return st
    }
}
