/*
 * Wraps a single CameraResult as its result field.
 */
package com.talvatix.streaming

data class CameraResponse(
    val result: CameraResult
)
