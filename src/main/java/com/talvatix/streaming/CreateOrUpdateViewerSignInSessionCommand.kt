/*
 * Carries a single session id, which may be null.
 */
package com.talvatix.streaming

data class CreateOrUpdateViewerSignInSessionCommand(
    val sessionId: String?,
)
