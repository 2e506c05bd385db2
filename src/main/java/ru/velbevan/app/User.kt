/*
 * Represents a user profile that kotlinx.serialization reads from and writes to JSON, with
 * @SerialName mapping snake_case keys onto the Kotlin properties. Every property except id has a
 * default, so a payload with only id still decodes, and any missing key takes its default. As a
 * data class, its equality covers all properties and changes are made through copy.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val name: String = "",
    val username: String? = null,
    val online: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerialName("phone_discoverable") val phoneDiscoverable: Boolean = true,
    val avatar: String? = null,
    val bio: String = "",
    val birthday: String? = null,
    // приватность
    @SerialName("privacy_phone") val privacyPhone: String = "contacts",
    @SerialName("privacy_last_seen") val privacyLastSeen: String = "all",
    @SerialName("privacy_calls") val privacyCalls: String = "all",
    @SerialName("privacy_groups") val privacyGroups: String = "all",
    @SerialName("privacy_bio") val privacyBio: String = "all",
    @SerialName("privacy_forwards") val privacyForwards: String = "all",
    @SerialName("story_archive") val storyArchive: Boolean = true,
    @SerialName("can_call") val canCall: Boolean = true,
    @SerialName("privacy_photo") val privacyPhoto: String = "all",
    val blocked: Boolean = false,
    @SerialName("is_bot") val isBot: Boolean = false,
    @SerialName("emoji_status") val emojiStatus: String? = null,
    // цвет и подтверждение телефона
    val color: String? = null,
    @SerialName("phone_verified") val phoneVerified: Boolean = false,
    // настройки уведомлений
    @SerialName("notify_private") val notifyPrivate: Boolean = true,
    @SerialName("notify_groups") val notifyGroups: Boolean = true,
    @SerialName("notify_channels") val notifyChannels: Boolean = true,
    @SerialName("notify_stories") val notifyStories: Boolean = true,
    @SerialName("notify_reactions") val notifyReactions: Boolean = true,
    @SerialName("notify_pinned") val notifyPinned: Boolean = true,
    @SerialName("notify_joined") val notifyJoined: Boolean = true,
    // админ
    @SerialName("is_admin") val isAdmin: Boolean = false,
    // версия согласий
    @SerialName("consent_version") val consentVersion: String? = null,
    // наличие пароля и срок удаления (в месяцах)
    @SerialName("has_password") val hasPassword: Boolean = false,
    @SerialName("delete_after_months") val deleteAfterMonths: Int = 0,
    // подсказка пароля и дата его сброса
    @SerialName("password_hint") val passwordHint: String? = null,
    @SerialName("password_reset_at") val passwordResetAt: String? = null,
    // версия юридических документов
    @SerialName("legal_version") val legalVersion: String? = null,
    // можно ли сейчас сменить тег и когда станет можно
    @SerialName("username_change_available") val usernameChangeAvailable: Boolean? = null,
    @SerialName("username_change_at") val usernameChangeAt: String? = null,
)
