/*
 * Sign-in stages; AppViewModel moves between them as server replies require.
 */
package ru.velbevan.app

enum class AuthStep { Phone, Email, Code, Password }
