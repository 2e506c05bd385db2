/*
 * Asks the server to share a folder and passes the result to the callback; errors become a toast
 * instead.
 */
package ru.velbevan.app

suspend fun shareFolder(model: AppViewModel, folderId: Int, onUrl: (FolderShare) -> Unit) {
    try {
        val shared = model.api.shareFolder(folderId)
        onUrl(shared)
    } catch (error: ApiException) { model.toast(error.message) }
}
