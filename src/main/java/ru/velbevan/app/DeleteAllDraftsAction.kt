package ru.velbevan.app

internal class DeleteAllDraftsAction(
    private val ids: List<Int>,
    private val model: AppViewModel,
) {
        suspend fun run() {
        // Failures are swallowed per id; the toast counts only the drafts the server cleared.
        val deleted = ids.count { id -> runCatching { model.api.saveDraft(id, "") }.isSuccess }
        model.toast(if (ids.isEmpty()) "Черновиков нет" else "Черновики удалены: $deleted")
    }
}
