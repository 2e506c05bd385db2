/*
 * Serializable reference to a web app that carries only its URL.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

@Serializable
data class WebAppRef(val url: String)
