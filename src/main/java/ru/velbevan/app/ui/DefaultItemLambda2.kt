package ru.velbevan.app.ui

object DefaultItemLambda2 : (Any?) -> Nothing? {
    /**
     * Returns null for any item; the argument is ignored entirely.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
