/*
 * Lists background pattern choices, each paired with a user-facing title.
 */
package ru.velbevan.app.ui

/** Фоновый узор. */
enum class WallPattern(val title: String) {
    Doodles("Каракули"),
    Space("Космос"),
    Geometry("Геометрия"),
    /**
     * None is a regular choice with its own title.
     */
    None("Без узора"),
    Photo("Своё фото")
}
