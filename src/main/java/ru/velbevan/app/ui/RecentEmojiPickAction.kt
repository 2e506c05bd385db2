package ru.velbevan.app.ui

import android.content.Context

/** Remembers the picked emoji as recent, then passes it on. */
internal class RecentEmojiPickAction(
    private val ctx: Context,
    private val emoji: String,
    private val onPick: Function1<String, Unit>
) : Function0<Unit> {
    /**
     * The emoji is stored as recent before onPick runs, so recents already include it.
     */
    override fun invoke() {
        RecentEmoji.add(ctx, emoji)
        onPick(emoji)
    }
}
