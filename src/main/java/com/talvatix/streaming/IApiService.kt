/*
 * Declares the HTTP endpoints for Retrofit to turn into calls. Each method returns a Call that the
 * caller must execute or enqueue. Most authenticated routes take the whole Authorization header
 * value from the caller. The token request comes first and posts form fields, while the other POST
 * routes send JSON-style command bodies.
 */
package com.talvatix.streaming

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface IApiService {

    /**
     * FormUrlEncoded sends the four Field values as a form body, as token grant endpoints expect,
     * instead of a serialized object.
     */
    @FormUrlEncoded
    @POST("api/Mobile/account/token")
    fun getToken(
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String,
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<TokenResponse>

    /**
     * The header value is sent exactly as given, so callers must include any scheme prefix
     * themselves.
     */
    @GET("api/Mobile/account/me")
    fun getSignedInUserDetails(@Header("Authorization") authorization: String)
    : Call<ViewerDetailsResponse>

    @POST("api/Mobile/sign-in-sessions/notify")
    fun logSignInSession(
        @Header("Authorization") authorization: String,
        @Body command: CreateOrUpdateViewerSignInSessionCommand
    ): Call<ViewerSignInSessionResponse>

    /**
     * Call<Unit> means the caller only cares whether the request succeeded, not what the body
     * holds.
     */
    @GET("api/Mobile/account/sign-out")
    fun signOut(@Header("Authorization") authorization: String): Call<Unit>

    @GET("api/Mobile/cameras")
    fun getCamerasForUser(@Header("Authorization") authorization: String): Call<CameraResponse>

    /**
     * Sends no body; only the Authorization header identifies the request.
     */
    @POST("api/Mobile/camera-sessions")
    fun logSession(@Header("Authorization") token: String): Call<SessionResponse>

    @POST("api/Mobile/notifications/register")
    fun registerFcmToken(
        @Header("Authorization") authorization: String,
        @Body command: RegisterTokenCommand
    ): Call<RegisterTokenResponse>

    /**
     * This path and the support route sit outside the api/Mobile prefix.
     */
    @GET("api/features/viewer")
    fun getFeatures(@Header("Authorization") authorization: String): Call<FeaturesResponse>

    /**
     * This is the only request that sends no Authorization header. Call<Any> leaves the response
     * body untyped.
     */
    @POST("api/v1/email/support")
    fun sendSupportTicket(@Body command: SendSupportTicketCommand): Call<Any>

    @POST("api/Mobile/room-request/submit")
    fun submitRoomRequest(
        @Header("Authorization") authorization: String,
        @Body command: SubmitRoomRequestCommand
    ): Call<Any>

    @POST("api/Mobile/account/invite")
    fun inviteViewersToFamily(
        @Header("Authorization") authorization: String,
        @Body command: InviteViewersToFamilyCommand
    ): Call<Any>

    @GET("api/Mobile/room-request/class/options")
    fun getRoomRequestClassOptions(@Header("Authorization") authorization: String)
    : Call<OptionResponse>

    @GET("api/Mobile/room-request/child/options")
    fun getRoomRequestChildOptions(@Header("Authorization") authorization: String)
            : Call<OptionResponse>
}
