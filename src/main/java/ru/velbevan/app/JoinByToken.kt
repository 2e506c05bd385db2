package ru.velbevan.app

private suspend fun AppViewModel.joinByToken(t: String) { try {
    // A "c:" prefix selects joinChannel with the prefix stripped.
    val chat = if (t.startsWith("c:")) api.joinChannel(t.removePrefix("c:")) else api.joinInvite(t)
    if (chat != null) { chats[chat.id] = chat; openChat(chat.id) } else toast("Заявка отправлена — администратор её рассмотрит")
} catch (e: ApiException) { toast(e.message) } }
