/*
 * Delegates chat folder loading to loadFolders, suspending until it returns.
 */
package ru.velbevan.app

suspend fun AppViewModel.loadChatsFolders() {
    loadFolders()
}
