/*
 * Lets the grid ask for a span with only scope and index: each call fetches items[index] and
 * passes all three to span.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class StoryArchiveItemSpan<T>(
    private val span: Function3<LazyGridItemSpanScope, Int, T, GridItemSpan>,
    private val items: List<T>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span.invoke(scope, index, items[index])
}
