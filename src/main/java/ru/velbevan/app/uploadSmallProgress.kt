package ru.velbevan.app

/** Обновляет прогресс загрузки вложения [clientId]. */
private fun uploadSmallProgress(model: AppViewModel, clientId: String, p: Float) { model.uploadProgress[clientId] = p }
