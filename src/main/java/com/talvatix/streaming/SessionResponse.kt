/*
 * Data holder for a session response, reduced to its boolean result.
 */
package com.talvatix.streaming

data class SessionResponse(
    val result: Boolean
)
