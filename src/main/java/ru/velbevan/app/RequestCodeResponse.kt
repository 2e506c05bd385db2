/*
 * Holds a reply to a request for a code, decoded with kotlinx.serialization, where snake_case JSON
 * keys such as "need_email" map onto camelCase properties.
 */
package ru.velbevan.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing JSON key decodes to it; a body without "resend_in"
 * yields resendIn = 60.
 */
@Serializable
data class RequestCodeResponse(
    val ok: Boolean = true,
    @SerialName("need_email") val needEmail: Boolean = false,
    @SerialName("resend_in") val resendIn: Int = 60,
    @SerialName("email_masked") val emailMasked: String? = null,
    @SerialName("is_new") val isNew: Boolean = false,
    val channel: String = "email",
    @SerialName("code_length") val codeLength: Int = 6,
    @SerialName("phone_masked") val phoneMasked: String? = null,
)
