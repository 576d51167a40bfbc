package com.talvatix.streaming

/**
 * The credentials a viewer signs in with; getToken sends them as form fields.
 */
data class GetCurrentConfigCommand(
    val username: String,
    val password: String
)
