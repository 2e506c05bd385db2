/*
 * Resolves a grid index to its EmojiCell in items and returns the span that the given function
 * picks for that cell in this scope.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EmojiPanelTrailingSpan(
    private val span: (LazyGridItemSpanScope, EmojiCell) -> GridItemSpan,
    private val items: List<EmojiCell>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
