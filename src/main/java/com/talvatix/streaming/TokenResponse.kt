/*
 * Holds the access token Gson reads from a JSON "access_token" field.
 */
package com.talvatix.streaming

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token") val accessToken: String
)
