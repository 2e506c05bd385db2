/*
 * Sends a push token to the server and ignores any failure without telling the user.
 */
package ru.velbevan.app

suspend fun registerPushToken(model: AppViewModel, token: String) {
    runCatching { model.api.setPushToken(token) }
}
