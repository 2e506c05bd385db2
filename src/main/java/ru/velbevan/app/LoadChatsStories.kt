/*
 * Delegates chat story loading to loadStories, suspending until it returns.
 */
package ru.velbevan.app

suspend fun AppViewModel.loadChatsStories() {
    loadStories()
}
