/*
 * Groups optional chat, message and user ids, each defaulting to null.
 */
package ru.velbevan.app

data class ReportTarget(val chatId: Int? = null, val messageId: Int? = null, val userId: Int? = null)
