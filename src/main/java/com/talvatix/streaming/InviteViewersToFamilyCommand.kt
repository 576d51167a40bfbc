/*
 * Holds the family id and the invitations to create for it.
 */
package com.talvatix.streaming

data class InviteViewersToFamilyCommand(
    val familyId: Int,
    val invitees: List<CreateInvitationDto>,
)
