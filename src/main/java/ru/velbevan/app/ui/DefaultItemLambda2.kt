/*
 * Stateless function object that returns null for any item passed in.
 */
package ru.velbevan.app.ui

object DefaultItemLambda2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
