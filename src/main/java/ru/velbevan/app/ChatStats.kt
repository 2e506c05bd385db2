package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Статистика канала. */
@Serializable
data class ChatStats(
    val subscribers: Int = 0,
    @SerialName("notifications_on") val notificationsOn: Int = 0,
    @SerialName("avg_views") val avgViews: Int = 0,
    val growth: List<StatDay> = emptyList(),
    val views: List<StatDay> = emptyList(),
    val posts: List<StatPost> = emptyList(),
    val since: String = "",
)
