/*
 * Gson model of a response whose only field, "result", is a boolean flag.
 */
package com.talvatix.streaming

import com.google.gson.annotations.SerializedName

data class RegisterTokenResponse(
    @SerializedName("result")
    val result: Boolean
)
