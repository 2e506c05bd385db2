package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Карточка звонка.
 */
@Serializable
data class CallInfo(
    val id: Int,
    @SerialName("chat_id") val chatId: Int,
    @SerialName("caller_id") val callerId: Int = 0,
    @SerialName("callee_id") val calleeId: Int = 0,
    val status: String = "ringing",
    val outgoing: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("answered_at") val answeredAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    val duration: Int = 0,
    val peer: User? = null,
    val video: Boolean = false, // video-звонок
) {
    // Звонок ещё идёт: вызов или активный разговор
    val live: Boolean get() = status == "ringing" || status == "active"
}
