/*
 * Unmutes each listed chat and stores the settings the server returns; a chat that fails is
 * skipped, and one toast follows at the end.
 */
package ru.velbevan.app

suspend fun resetNotifyExceptions(model: AppViewModel, mutedIds: List<Int>) {
    mutedIds.forEach { chatId ->
        runCatching { model.chats[chatId] = model.api.chatSettings(chatId, muted = false) }
    }
    model.toast("Настройки уведомлений сброшены")
}
