/*
 * Describes one chat as decoded from JSON, mapping each snake_case key to a camelCase property
 * through SerialName. Every property has a default, so a payload that leaves out any key still
 * decodes. The computed properties and can() read only kind, myRole and myRights, and never change
 * state.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the listed defaults, so a bare {"id":5} becomes a chat with kind "direct",
 * membersCount 2, permMedia true, empty lists and null objects.
 */
@Serializable
data class Chat(
    val id: Int,
    val peer: User? = null,
    @SerialName("last_message") val lastMessage: Message? = null,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("unread_mentions") val unreadMentions: Int = 0,
    @SerialName("auto_delete") val autoDelete: Int = 0,
    @SerialName("my_last_read_message_id") val myLastRead: Int = 0,
    @SerialName("peer_last_read_message_id") val peerLastRead: Int = 0,
    @SerialName("updated_at") val updatedAt: String? = null,
    val pinned: Boolean = false,
    @SerialName("pinned_at") val pinnedAt: String? = null,
    val muted: Boolean = false,
    val banned: Boolean = false,
    val archived: Boolean = false,
    val draft: Draft? = null,
    @SerialName("muted_until") val mutedUntil: String? = null,
    @SerialName("pinned_message") val pinnedMessage: Message? = null,
    @SerialName("pinned_ids") val pinnedIds: List<Int> = emptyList(),
    @SerialName("scheduled_count") val scheduledCount: Int = 0,
    val kind: String = "direct",
    val title: String? = null,
    val about: String? = null,
    val avatar: String? = null,
    @SerialName("members_count") val membersCount: Int = 2,
    @SerialName("my_role") val myRole: String? = null,
    val username: String? = null,
    @SerialName("slow_mode") val slowMode: Int = 0,
    @SerialName("hide_history") val hideHistory: Boolean = false,
    @SerialName("perm_media") val permMedia: Boolean = true,
    @SerialName("perm_invite") val permInvite: Boolean = false,
    val comments: Boolean = false,
    @SerialName("my_rights") val myRights: List<String> = emptyList(),
    val forum: Boolean = false,
    @SerialName("join_approval") val joinApproval: Boolean = false,
    @SerialName("newbie_minutes") val newbieMinutes: Int = 0,
    val signatures: Boolean = false,
    @SerialName("join_requests") val joinRequests: Int = 0,
    val theme: ChatTheme? = null,
    @SerialName("marked_unread") val markedUnread: Boolean = false,
    val reactions: List<String>? = null,
    @SerialName("bot_menu") val botMenu: BotMenu? = null,
    @SerialName("bot_commands") val botCommands: List<ru.velbevan.app.BotCommand>? = null,
    @SerialName("my_restriction") val myRestriction: MyRestriction? = null,
    @SerialName("not_added") val notAdded: List<User>? = null,
    @SerialName("translate_to") val translateTo: String? = null,
) {
    // The owner holds every right; others only those listed in myRights
    fun can(right: String) = myRole == "owner" || myRights.contains(right)

    // Channels count as groups here, so code that checks isGroup also covers channels; "direct",
    // "saved" and any other kind string give false.
    val isGroup: Boolean get() = kind == "group" || kind == "channel"
    // Only the exact string "channel" matches; the check is case-sensitive.
    val isChannel: Boolean get() = kind == "channel"
    val isSaved: Boolean get() = kind == "saved"
    // Outside groups the role is ignored and the result is true. In a group or channel only
    // "owner" or "admin" pass, so a role of "moderator" gives false even when myRights lists
    // rights, unlike can().
    val isAdmin: Boolean get() = !isGroup || myRole == "owner" || myRole == "admin" // group-mgmt rights
}
