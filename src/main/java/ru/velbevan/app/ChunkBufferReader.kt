package ru.velbevan.app

import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class ChunkBufferReader(
    private val size: Long,
    private val offset: Ref.LongRef,
    private val stream: Ref.ObjectRef<InputStream?>,
) {
    // Reads the next chunk of at most 1 MiB; the result is shorter if the stream ends early.
    fun read(): ByteArray {
        val MAX = 1 shl 20
        // Example: size 3,000,000 at offset 2,097,152 wants 902,848 bytes; offset must not exceed
        // size.
        val want = minOf(MAX.toLong(), size - offset.element).toInt()
        var buf = ByteArray(want)
        var got = 0
        while (got < want) {
            // The stream must already be open; one read may return fewer bytes.
            val n = stream.element!!.read(buf, got, want - got)
            if (n < 0) break
            got += n
        }
        if (got != want) buf = buf.copyOf(got)
        return buf
    }
}
