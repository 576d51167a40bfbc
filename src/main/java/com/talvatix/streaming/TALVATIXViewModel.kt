package com.talvatix.streaming

/**
 * A null receiver counts as Loading instead of failing, e.g. before the first response exists.
 */
fun <T, U> NetworkResponse<T>?.combine(other: NetworkResponse<U>): NetworkResponse<Pair<T, U>> {
    return if (this == null) NetworkResponse.Loading else combine(other)
}
