package ru.velbevan.app

/** Запись контакта: пользователь + локальное имя из книги. */
data class ContactEntry(val user: User, val contactName: String)
