/*
 * Holds the cameras plus shared sleep and disabled image URLs; the carousel uses the thumbnail
 * ones as placeholders.
 */
package com.talvatix.streaming

import java.util.ArrayList

data class CameraResult(
    val disabledStaticImageUrl: String,
    val disabledThumbnailImageUrl: String,
    val sleepStaticImageUrl: String,
    val sleepThumbnailImageUrl: String,
    val cameras: ArrayList<Camera>
)
