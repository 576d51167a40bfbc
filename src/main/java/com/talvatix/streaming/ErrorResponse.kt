/*
 * Models an error body as an array of ValidationError and gives it value equality, so instances
 * with equal arrays compare equal.
 */
package com.talvatix.streaming

data class ErrorResponse(
    val validationFailures: Array<ValidationError>
){
    // Arrays need content-based comparison instead of reference equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ErrorResponse

        return validationFailures.contentEquals(other.validationFailures)
    }

    override fun hashCode(): Int {
        // Matches equals: equal array contents give equal hashes.
        return validationFailures.contentHashCode()
    }
}
