package ru.velbevan.app

import android.app.Application
import android.net.Uri

/** Считывает байты файла по URI. */
private fun Application.readChatBytes(uri: Uri): ByteArray =
    contentResolver.openInputStream(uri)!!.use { it.readBytes() }
