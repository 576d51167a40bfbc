/*
 * Holds one camera's name, image and stream URLs, optional Base64 event thumbnail, and the flags
 * that decide which image the carousel shows.
 */
package com.talvatix.streaming

data class Camera(
    val id: Int,
    val name: String,
    val classNames: List<String>,
    val thumbnailUrl: String,
    val staticImageUrl: String,
    val streamUrl: String,
    val encodedEventThumbnail: String?,
    val clientAccessEnabled: Boolean,
    val mobileIsEnabled: Boolean,
    val streamShieldIsEnabled: Boolean,
    val scheduleAllowsViewing: Boolean,
    val isEventCamera: Boolean,
)
