/*
 * Immutable value for one viewer: identity, contact, family, location and plate fields, camera
 * session limits, review and license flags, and the next event time.
 */
package com.talvatix.streaming

import java.util.Date

/**
 * familyId and both camera session limits are nullable, so readers must handle null.
 */
data class ViewerDetails(
    val id: Int,
    val sessionCount: Int,
    val familyId: Int?,
    val viewerCameraSessionMaxCount: Int?,
    val viewerCameraSessionMaxLengthInMinutes: Int?,
    val fullName: String,
    val username: String,
    val emailAddress: String,
    val phoneNumber: String,
    val locationId: String,
    val locationName: String,
    val plateNumber: String,
    val viewerType: String,
    val familyName: String,
    val isPrimaryUser: Boolean,
    val shouldReview: Boolean,
    val shouldRequestLicense: Boolean,
    val nextEvent: Date
)
