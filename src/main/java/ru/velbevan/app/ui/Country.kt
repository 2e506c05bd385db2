package ru.velbevan.app.ui

/** Страна: ISO-код, название и телефонный код. */
data class Country(val iso: String, val name: String, val dial: String) {
    /** Флаг как эмодзи из региональных индикаторов. */
    val flag: String get() = iso.uppercase().map { Character.toChars(it.code + 127397) }
        .joinToString("") { String(it) }
}
