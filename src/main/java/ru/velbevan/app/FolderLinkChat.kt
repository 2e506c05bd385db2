package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Один чат папки. */
@Serializable
data class FolderLinkChat(
    val id: Int,
    val kind: String = "group",
    val title: String? = null,
    val avatar: String? = null,
    @SerialName("members_count") val membersCount: Int = 0,
    @SerialName("is_member") val isMember: Boolean = false,
    val approval: Boolean = false,
)
