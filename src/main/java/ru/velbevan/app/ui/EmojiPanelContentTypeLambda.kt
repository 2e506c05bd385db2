package ru.velbevan.app.ui

/** Maps a grid index to the content type of the item at that index. */
class EmojiPanelContentTypeLambda<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * index must lie within items. Items with the same content type can reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
