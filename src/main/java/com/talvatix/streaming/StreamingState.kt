/*
 * Three stages of a streaming session; TALVATIXViewModel only moves them forward, ending at
 * FINISHED.
 */
package com.talvatix.streaming

enum class StreamingState {
    IDLE, ONGOING, FINISHED
}
