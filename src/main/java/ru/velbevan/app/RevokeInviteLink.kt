/*
 * Revokes an active invite link, or deletes one that is already revoked, then reloads the chat's
 * links; API errors become a toast.
 */
package ru.velbevan.app

suspend fun revokeInviteLink(model: AppViewModel, link: InviteLinkInfo, chatId: Int) {
    try {
        if (link.revoked) model.api.deleteInviteLink(chatId, link.id) else model.api.revokeInviteLink(chatId, link.id)
        // This reload is skipped when the server call above throws.
        model.loadInviteLinks(chatId)
    } catch (error: ApiException) { model.toast(error.message) }
}
