/*
 * Maps a grid index to its item and asks the per-item span function, forwarding the scope as
 * given; indexes outside items throw.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class PackViewSpan(
    val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
