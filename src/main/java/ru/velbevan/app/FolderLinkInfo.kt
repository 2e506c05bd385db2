/*
 * Describes a shared folder link: its required title, optional emoji, owner and chats, with absent
 * fields defaulting to empty.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class FolderLinkInfo(
    val title: String,
    val emoji: String = "",
    val owner: String = "",
    val chats: List<FolderLinkChat> = emptyList(),
)
