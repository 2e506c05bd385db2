/*
 * Turns a key function of index and story into a per-index key lookup by reading each story from
 * items.
 */
package ru.velbevan.app.ui

import ru.velbevan.app.Story

class StoryArchiveItemKey(
    private val key: Function2<Int, Story, Any>,
    private val items: List<Story>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key.invoke(index, items[index])
}
