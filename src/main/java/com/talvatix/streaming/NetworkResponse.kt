/*
 * Models a network result as loading, an error code or success data, and can merge two results
 * into one result holding a pair of data.
 */
package com.talvatix.streaming

sealed class NetworkResponse<out T> {
    data class Success<out T>(val data: T) : NetworkResponse<T>()
    data class Error(val code: Int) : NetworkResponse<Nothing>()
    object Loading : NetworkResponse<Nothing>()

    /**
     * Loading wins when either side is Loading or the other is null. If both are errors, the
     * larger code is kept, so Error(404) with Error(500) gives Error(500), and equal codes give
     * the argument. One error beats any success, and only two successes give Success(Pair).
     */
    fun <U> combine(networkResponse: NetworkResponse<U>?): NetworkResponse<Pair<T, U>> {
        return when {
            networkResponse == null || networkResponse is Loading || this is Loading -> Loading
            this is Error && networkResponse is Error -> if (code > networkResponse.code) this else networkResponse
            this is Error -> this
            networkResponse is Error -> networkResponse
            this is Success && networkResponse is Success -> Success(Pair(data, networkResponse.data))
            else -> Loading
        }
    }
}
