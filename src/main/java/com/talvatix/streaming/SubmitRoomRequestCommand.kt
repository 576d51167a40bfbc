/*
 * Data holder pairing a child id with a class id for a room request.
 */
package com.talvatix.streaming

data class SubmitRoomRequestCommand(
    val childId: Int,
    val classId: Int
)
