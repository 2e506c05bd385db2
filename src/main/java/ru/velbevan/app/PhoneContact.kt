package ru.velbevan.app

/** Контакт из телефонной книги. `phone` уже нормализован в E.164. */
data class PhoneContact(
    val name: String,
    val phone: String,
)
