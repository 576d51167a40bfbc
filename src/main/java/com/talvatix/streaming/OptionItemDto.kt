/*
 * Holds one option: a typed value, a label, untyped metadata and a disabled flag.
 */
package com.talvatix.streaming

data class OptionItemDto<TValue>(
    val value: TValue,
    val label: String,
    val metadata: Any,
    val isDisabled: Boolean
)
