/*
 * Holds one serializable attachment in which the kind string decides which field groups matter:
 * poll, location, contact or dice fields apply only to those kinds, and the rest describe files
 * and media. The is-getters below classify an attachment by kind alone, except for audio
 * detection, which also reads mime and name. The label getter builds a short caption from the kind
 * plus gif, once, quiz, liveUntil or emoji.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Универсальная модель вложения: media / round / voice / file. */
@Serializable
data class Attachment(
    val kind: String = "file", // 'image' | 'video' | 'round' | 'voice' | 'file' | 'sticker' | 'poll' | 'location' | 'contact' | 'dice'
    val url: String = "",
    @SerialName("sticker_id") val stickerId: String? = null,
    val gif: Boolean = false,
    val spoiler: Boolean = false,
    val once: Boolean = false,
    val expired: Boolean = false,
    @SerialName("opened_at") val openedAt: String? = null,
    val name: String = "file",
    val size: Long = 0,
    val mime: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val thumb: String? = null,
    val waveform: List<Int> = emptyList(),

    // ===== Poll =====
    val question: String = "",
    val options: List<String> = emptyList(),
    val anonymous: Boolean = true,
    val multiple: Boolean = false,
    val quiz: Boolean = false,
    val closed: Boolean = false,

    // ===== Location =====
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("live_until") val liveUntil: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val stopped: Boolean = false,

    // ===== Contact =====
    @SerialName("user_id") val userId: Int? = null,
    val username: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val bot: Boolean = false,

    // ===== Dice =====
    val emoji: String? = null,
    val value: Int? = null
) {
    /**
     * Each check compares kind exactly, so for a kind outside the listed values every one of these
     * getters returns false.
     */
    val isDice: Boolean get() = kind == "dice"
    val isContact: Boolean get() = kind == "contact"
    val isPoll: Boolean get() = kind == "poll"
    val isLocation: Boolean get() = kind == "location"
    val isImage: Boolean get() = kind == "image"
    val isVideo: Boolean get() = kind == "video"
    val isRound: Boolean get() = kind == "round"
    /**
     * Also true for a plain file that looks like audio, although label still captions such a file
     * with the music icon and its name, not as a voice message.
     */
    val isVoice: Boolean get() = kind == "voice" || isAudioFile
    /**
     * A null mime counts as empty; otherwise the mime prefix or a case-insensitive extension at
     * the end of name decides, so a file named Track.MP3 with no mime passes.
     */
    val isAudioFile: Boolean get() = kind == "file" && ((mime ?: "").startsWith("audio/") || Regex("\\.(m4a|mp3|ogg|oga|opus|wav|aac)$", RegexOption.IGNORE_CASE).containsMatchIn(name))
    val isSticker: Boolean get() = kind == "sticker"
    /**
     * Round videos are not counted as media here.
     */
    val isMedia: Boolean get() = isImage || isVideo

    /** Краткая подпись вложения. */
    val label: String
        get() = when (kind) {
            "image" -> if (gif) "🎞 GIF" else if (once) "🔥 Фото на один просмотр" else "📷 Фото"
            "video" -> "🎬 Видео"
            "round" -> "📹 Видеосообщение"
            "voice" -> "🎤 Голосовое сообщение"
            "sticker" -> "Стикер ${name}"
            "file" -> if (isAudioFile) "🎵 $name" else "📎 $name"
            "poll" -> "${if (quiz) "❓" else "📊"} $question"
            "contact" -> "👤 $name"
            "location" -> if (liveUntil != null) "📍 Трансляция геопозиции" else "📍 Геопозиция"
            "dice" -> emoji ?: "🎲"
            else -> "📎 $name"
        }
}

/** Вложение, открытое в просмотрщике (фото/видео). */
typealias MediaAttachment = Attachment
