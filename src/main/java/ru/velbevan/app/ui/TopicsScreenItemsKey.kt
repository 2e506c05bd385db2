/*
 * Turns a per-item key lambda into an index function by passing items[i] to it.
 */
package ru.velbevan.app.ui

class TopicsScreenItemsKey(

    private val key: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    /**
     * An out-of-range index throws from items; key may receive null elements.
     */
    override fun invoke(i: Int): Any? = key(items[i])

}
