package ru.velbevan.app

/** Завершение загрузки блоба [s] с метаданными видео и правками. */
private suspend fun uploadFinishFrom(model: AppViewModel, s: String, meta: VideoMeta, attachment: Attachment, edit: VideoEdit) = model.api.uploadFinish(s, meta = meta, round = attachment.isRound, edit = edit)
