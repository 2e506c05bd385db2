/*
 * Stores the upload fraction in storyProgress.
 */
package ru.velbevan.app

/** Прогресс загрузки сторис. */
fun AppViewModel.reportStoryProgress(sent: Long, total: Long) {
    // For example, 512 of 2048 bytes gives 0.25.
    storyProgress = sent.toFloat() / total.toFloat()
}
