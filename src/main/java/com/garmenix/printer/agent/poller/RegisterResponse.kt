/*
 * Serializable registration reply; api_token and is_approved map to camelCase properties, and
 * message defaults to null.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val uuid: String,
    @SerialName("api_token") val apiToken: String,
    @SerialName("is_approved") val isApproved: Boolean,
    val message: String? = null,
)
