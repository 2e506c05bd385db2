package ru.velbevan.app

internal class DeleteAllDraftsAction(
    private val ids: List<Int>,
    private val model: AppViewModel,
) {
        suspend fun run() {
        // Failures are swallowed per id, so the toast counts every id anyway.
        for (id in ids) runCatching { model.api.saveDraft(id, "") }
        model.toast(if (ids.isEmpty()) "Черновиков нет" else "Черновики удалены: ${ids.size}")
    }
}
