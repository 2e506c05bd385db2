/*
 * Describes a chat folder as serializable data: a title and emoji, flags for chat types to include
 * and muted or read chats to exclude, plus explicit chat ID lists.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title has no default, so decoding fails without it, while any other missing key takes its
 * default.
 */
@Serializable
data class ChatFolder(
    val id: Int = 0,
    val title: String,          // "Работа"
    val emoji: String = "",     // "💼"
    @SerialName("inc_private") val incPrivate: Boolean = false,
    @SerialName("inc_groups") val incGroups: Boolean = false,
    @SerialName("inc_channels") val incChannels: Boolean = false,
    @SerialName("exclude_muted") val excludeMuted: Boolean = false,
    @SerialName("exclude_read") val excludeRead: Boolean = false,
    val include: List<Int> = emptyList(),   // chat IDs included in this folder
    val exclude: List<Int> = emptyList(),   // chat IDs excluded from this folder
)
