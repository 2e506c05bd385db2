package ru.velbevan.app

/** Вкладки главного экрана (плавающий таб-бар). */
enum class MainTab { Chats, Calls, Contacts, Settings, Profile }
