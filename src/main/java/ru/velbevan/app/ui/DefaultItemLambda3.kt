package ru.velbevan.app.ui

object DefaultItemLambda3 : (Any?) -> Nothing? {
    /**
     * Yields null for every item, whatever value is passed in.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
