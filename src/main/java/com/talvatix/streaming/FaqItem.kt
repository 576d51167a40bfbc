/*
 * Holds one question with its answer, shown by FaqAdapter.
 */
package com.talvatix.streaming

data class FaqItem(val question: String, val answer: String)
