/*
 * Stores a clientId's upload progress as a fraction (pct 45 gives 0.45) plus its stage label.
 */
package ru.velbevan.app

// прогресс загрузки в UI по clientId
class UploadProgressUpdate(
    private val viewModel: AppViewModel,
    private val clientId: String,
    private val pct: Int,
    private val stage: String,
) {

    fun run() {
        viewModel.uploadProgress[clientId] = pct / 100f
        viewModel.uploadStage[clientId] = stage
    }
}
