package ru.velbevan.app

import android.app.Application

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/** Скачать установщик обновления и поставить его. */
private suspend fun AppViewModel.runUpdateDownload(ctx: Application, info: UpdateInfo) {
    try {
        // Progress is applied through viewModelScope, which runs on the main dispatcher.
        val file = Updater.download(ctx, api.http, info) { p -> viewModelScope.launch { updateProgress = p } }
        updateFile = file
        installUpdate()
    } catch (e: Exception) {
        toast("Не удалось скачать обновление: ${e.message ?: "ошибка сети"}")
    } finally {
        // Clears the progress indicator on success and on failure.
        updateProgress = null
    }
}
