package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * Тема чата. Незаданные строковые поля остаются null.
 */
@Serializable
data class ChatTheme(
    val pattern: String? = null,   // паттерн темы
    val color: String? = null,     // цвет узора
    val image: String? = null,     // изображение подложки
    val dim: Int = 0,              // затемнение подложки
    val blur: Boolean = false,     // размытие подложки
)
