package ru.velbevan.app.ui

// Тип содержимого по умолчанию: для любого элемента null.
private object MyPackEditorNoKey : (Any?) -> Any? {
    /**
     * The argument is ignored; all items share one null result.
     */
    override fun invoke(item: Any?): Any? = null
}
