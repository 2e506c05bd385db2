package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the item at that index. */
class EmojiPanelSpanLambda<T>(
    private val span: Function2<LazyGridItemSpanScope, T, GridItemSpan>,
    private val items: List<T>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The grid's span scope is passed through unchanged, so span can read values such as
     * maxLineSpan. index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
