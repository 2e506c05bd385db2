/*
 * Creates or updates a folder, refreshes the folder list and closes the editor; API errors become
 * a toast and leave the editor open.
 */
package ru.velbevan.app

suspend fun saveFolder(model: AppViewModel, folder: ChatFolder) {
    try {
        // An id of 0 marks a folder that is not yet on the server.
        if (folder.id == 0) model.api.createFolder(folder) else model.api.updateFolder(folder)
        model.folders = model.api.folders()
        model.editingFolder = null
    } catch (error: ApiException) {
        // A 404 during creation gets its own message; any other error shows the server's text.
        model.toast(
            if (error.status == 404 && folder.id == 0) "Обновите сервер: velbevan-update"
            else error.message
        )
    }
}
