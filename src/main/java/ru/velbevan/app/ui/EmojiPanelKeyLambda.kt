package ru.velbevan.app.ui

/** Maps a grid index to the key of the item at that index. */
class EmojiPanelKeyLambda<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    /**
     * index must lie within items. If two items give equal keys, the grid throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
