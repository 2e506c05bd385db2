/*
 * Lists fourteen settings pages as constants, with ordinals following the declared order.
 */
package ru.velbevan.app

enum class SettingsPage { Edit, Privacy, Appearance, Devices, Notifications, Data, Language, Help, About, Folders, Bots, Power, Quick, Business }
