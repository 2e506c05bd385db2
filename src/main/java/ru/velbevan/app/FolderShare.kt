package ru.velbevan.app

import kotlinx.serialization.Serializable

/** Link to share a folder. */
@Serializable
data class FolderShare(val token: String, val url: String, val count: Int = 0)
