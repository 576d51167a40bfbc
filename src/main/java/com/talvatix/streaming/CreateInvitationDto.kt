/*
 * Pairs an email address with a viewer type string.
 */
package com.talvatix.streaming

data class CreateInvitationDto(
    val email: String,
    val viewerType: String,
)
