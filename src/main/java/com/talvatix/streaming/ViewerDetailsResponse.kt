/*
 * Envelope carrying a single ViewerDetails in its result field.
 */
package com.talvatix.streaming

data class ViewerDetailsResponse(
    val result: ViewerDetails
)
