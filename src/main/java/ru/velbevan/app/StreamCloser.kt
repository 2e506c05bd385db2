/*
 * Closes the shared stream if one is set, wrapping any thrown exception in a Result.
 */
package ru.velbevan.app

import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class StreamCloser(
    private val stream: Ref.ObjectRef<InputStream?>,
) {
    fun close(): Result<Unit?> = runCatching { stream.element?.close() }
}
