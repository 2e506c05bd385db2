/*
 * Turns a per-item content-type lambda into an index function by passing items[i] to it.
 */
package ru.velbevan.app.ui

class TopicsScreenItemsContentType(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    /**
     * Index must lie within items; contentType may receive null elements.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])

}
