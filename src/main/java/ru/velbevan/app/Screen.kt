/*
 * Enumerates four screen states as plain constants with no attached data.
 */
package ru.velbevan.app

enum class Screen { Loading, Auth, Profile, Main }
