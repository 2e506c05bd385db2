package ru.velbevan.app.ui

/** A message's reaction, as Message.reactions carries it. */
typealias MsgReaction = ru.velbevan.app.Reaction
