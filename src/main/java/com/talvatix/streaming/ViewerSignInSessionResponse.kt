/*
 * Envelope whose result string may be null, so callers must check it.
 */
package com.talvatix.streaming

data class ViewerSignInSessionResponse(
    val result: String?
)
