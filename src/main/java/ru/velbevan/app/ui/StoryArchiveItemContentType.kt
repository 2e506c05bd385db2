/*
 * Gives every grid item the same null content type and discards the element it reads.
 */
package ru.velbevan.app.ui

class StoryArchiveItemContentType<T>(private val items: List<T>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
