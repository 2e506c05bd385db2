package ru.velbevan.app.ui

// Тип содержимого элемента списка по его индексу.
internal class ItemContentTypeAtOther<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Same lookup as ItemContentTypeAt for any element type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
