package ru.velbevan.app.ui

/** Действия под сообщением. */
class MsgActions(
    val onForward: () -> Unit,
    val onEdit: (() -> Unit)?,
    val onCopy: () -> Unit,
    val onPin: (() -> Unit)?,
    val onDelete: () -> Unit,
)
