/*
 * Pairs a property name with the error message reported for it.
 */
package com.talvatix.streaming

data class ValidationError(
    val propertyName: String,
    val errorMessage: String
)
