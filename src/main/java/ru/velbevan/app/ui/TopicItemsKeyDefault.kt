package ru.velbevan.app.ui

import ru.velbevan.app.Topic

/**
 * Typed Nothing?, so it returns null for every topic.
 */
object TopicItemsKeyDefault : Function1<Topic, Nothing?> {
    // Тип содержимого элемента по умолчанию — null.
    override fun invoke(item: Topic): Nothing? = null
}
