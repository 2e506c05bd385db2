/*
 * Rows of a chat list: a day label, a message with group-boundary flags and optional grouped
 * messages, or service text, each with a string key.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.UiMsg

sealed interface ChatItem { val key: String
    data class Day(
        val label: String,
        override val key: String,
    ) : ChatItem
    data class Msg(
        val msg: UiMsg,
        val groupStart: Boolean,
        val groupEnd: Boolean,
        override val key: String,
        // Messages grouped together with msg, or null.
        val group: List<UiMsg>? = null,
    ) : ChatItem
    data class Service(
        val text: String,
        override val key: String,
    ) : ChatItem
}
