package ru.velbevan.app.ui

/** Действия под сообщением. */
internal class MsgActions(
    val onRetry: () -> Unit,
    val onReply: () -> Unit,
    val onCopy: () -> Unit,
    val onEdit: (() -> Unit)?,
    val onDelete: () -> Unit,
)
