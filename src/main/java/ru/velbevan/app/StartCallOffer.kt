package ru.velbevan.app

/** Создать предложение звонка; при ошибке показать сообщение. */
suspend fun AppViewModel.startCallOffer(engine: CallEngine) {
    // Offer errors end in a toast and are never rethrown to the caller.
    runCatching { engine.makeOffer() }.onFailure { toast("Не удалось начать звонок") }
}
