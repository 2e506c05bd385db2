/*
 * Writes the given bytes to the file, replacing any existing contents.
 */
package ru.velbevan.app

import java.io.File

internal class ExportChatWriter(
    private val file: File,
    private val bytes: ByteArray,
) {
        fun write() = file.writeBytes(bytes)
}
