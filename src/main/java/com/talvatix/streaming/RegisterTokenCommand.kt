package com.talvatix.streaming

/**
 * Body of registerFcmToken: the messaging token that the push service handed the app.
 */
data class RegisterTokenCommand(
    val token: String
)
