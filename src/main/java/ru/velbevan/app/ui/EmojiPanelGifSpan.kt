/*
 * Adapts a span function that takes a SavedGif into the index-based form a lazy grid asks for,
 * passing the grid's span scope through unchanged.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.velbevan.app.SavedGif

class EmojiPanelGifSpan(
    private val span: (LazyGridItemSpanScope, SavedGif) -> GridItemSpan,
    private val items: List<SavedGif>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
