/*
 * Plain data holder for the name, email, center name and reason of a support ticket.
 */
package com.talvatix.streaming

data class SendSupportTicketCommand(
    val fullName: String,
    val userEmail: String,
    val centerName: String,
    val ticketReason: String
)
