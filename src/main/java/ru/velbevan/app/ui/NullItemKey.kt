package ru.velbevan.app.ui

// Значение по умолчанию для элемента списка: всегда null.
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
