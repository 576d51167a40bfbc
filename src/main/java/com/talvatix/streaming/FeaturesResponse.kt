/*
 * Response body of the viewer features request, holding string entries.
 */
package com.talvatix.streaming

import java.util.ArrayList

data class FeaturesResponse(
    val result: ArrayList<String>
)
