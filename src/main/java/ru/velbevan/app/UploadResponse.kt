package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stored upload: its id goes into send() as upload_id. */
@Serializable
data class UploadResponse(
    @SerialName("upload_id") val uploadId: Int,
    val attachment: Attachment? = null,
)
