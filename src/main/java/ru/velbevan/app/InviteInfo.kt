/*
 * Holds invite chat details decoded from JSON, mapping snake_case keys such as chat_id onto
 * camelCase properties.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chatId is required; absent keys take the defaults shown.
 */
@Serializable
data class InviteInfo(
    @SerialName("chat_id") val chatId: Int,
    val title: String? = null,
    val about: String? = null,
    val avatar: String? = null,
    @SerialName("members_count") val membersCount: Int = 0,
    @SerialName("is_member") val isMember: Boolean = false,
    val kind: String = "group",
    val username: String? = null,
)
