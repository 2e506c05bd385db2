package ru.velbevan.app.ui

/** Действия под сообщением. */
internal class MsgActions(
    val onForward: () -> Unit,
    val onEdit: (() -> Unit)?,
    val onCopy: () -> Unit,
    val onPin: (() -> Unit)?,
    val onDelete: () -> Unit,
)
