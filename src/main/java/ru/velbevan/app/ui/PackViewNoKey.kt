package ru.velbevan.app.ui

// Тип содержимого по умолчанию: для любого элемента null.
private object PackViewNoKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
