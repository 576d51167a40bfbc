/*
 * Wraps a Retrofit interface in callback-style methods for a streaming backend. They fetch viewer
 * details, cameras, features and room-request options, and they log sessions, invite viewers, send
 * support tickets and submit room requests. Each method asks the shared ServiceBuilder for an
 * IApiService, enqueues one asynchronous call and routes the outcome to lambdas supplied by the
 * caller. Transport failures go to onFailure, and non-2xx responses go to onError with the status
 * code and either the raw error text or a Gson-parsed ErrorResponse. Successful bodies go to
 * onResult; the two logging methods only ever call onResult and report nothing else.
 */
package com.talvatix.streaming

import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiService(baseUrl: String) {

    /**
     * Built once from the constructor's baseUrl, so every request made through this instance
     * targets the same host; no other state is kept between calls.
     */
    private val serviceBuilder: ServiceBuilder = ServiceBuilder(baseUrl)

    // Selects which endpoint supplies the options for a room request.
    enum class RoomRequestOptions(val getOptions: (IApiService, String) -> Call<OptionResponse>) {
        CHILD ({ service, token -> service.getRoomRequestChildOptions(token) }),
        CLASS ({ service, token -> service.getRoomRequestClassOptions(token) })
    }

    /**
     * A null token is interpolated by the string template as the text "Bearer null" and is sent,
     * not rejected; the same applies to every token parameter below.
     */
    fun getSignedInUserDetails(
        appSessionToken: String?,
        onFailure: ((Throwable?) -> Unit)?,
        onError: ((Int, String?) -> Unit)?,
        onResult: (ViewerDetailsResponse) -> Unit
    ) {
        val request = serviceBuilder.buildService(IApiService::class.java)
        val call = request.getSignedInUserDetails("Bearer $appSessionToken")
        call.enqueue(object : Callback<ViewerDetailsResponse> {
            override fun onFailure(call: Call<ViewerDetailsResponse>, t: Throwable) {
                if (onFailure != null) {
                    onFailure(t)
                }
            }
            override fun onResponse(
                call: Call<ViewerDetailsResponse>,
                response: Response<ViewerDetailsResponse>
            ) {
                // The early return keeps a failed response from reaching the body check, where
                // Retrofit's null body would also fire onFailure(null).
                if (!response.isSuccessful) {
                    if (onError != null) {
                        onError(response.code(), response.errorBody()?.string())
                    }
                    return
                }
                val viewerDetails = response.body()
                // A 2xx response with no parsed body, such as an empty 204, is reported through
                // onFailure with a null throwable, so onFailure implementations must accept null.
                if (viewerDetails != null) {
                    onResult(viewerDetails)
                } else {
                    if (onFailure != null) {
                        onFailure(null)
                    }
                }
            }
        })
    }

    /**
     * Same three-way routing as getSignedInUserDetails: transport error, then non-2xx with raw
     * error text, then body or onFailure(null).
     */
    fun getCamerasForUser(
        appSessionToken: String?,
        onFailure: ((Throwable?) -> Unit)?,
        onError: ((Int, String?) -> Unit)?,
        onResult: (CameraResponse) -> Unit
    ) {
        val request = serviceBuilder.buildService(IApiService::class.java)
        val call = request.getCamerasForUser("Bearer $appSessionToken")
        call.enqueue(object : Callback<CameraResponse?> {
            override fun onFailure(call: Call<CameraResponse?>, t: Throwable) {
                if (onFailure != null) {
                    onFailure(t)
                }
            }

            override fun onResponse(
                call: Call<CameraResponse?>,
                response: Response<CameraResponse?>
            ) {
                if (!response.isSuccessful) {
                    if (onError != null) {
                        onError(response.code(), response.errorBody()?.string())
                    }
                    return
                }
                val cameras = response.body()
                if (cameras != null) {
                    onResult(cameras)
                } else {
                    if (onFailure != null) {
                        onFailure(null)
                    }
                }
            }
        })
    }

    /**
     * Fire-and-forget logging that never checks isSuccessful. Retrofit's body() is null for
     * non-2xx responses, so only a parsed success reaches onResult, and network errors are
     * swallowed by the empty onFailure.
     */
    fun logSession(appSessionToken: String?, onResult: (SessionResponse) -> Unit) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        val call = service.logSession("Bearer $appSessionToken")
        call.enqueue(object : Callback<SessionResponse?> {
            override fun onResponse(
                call: Call<SessionResponse?>,
                response: Response<SessionResponse?>
            ) {
                val sessionResponse = response.body()
                if (sessionResponse != null) {
                    onResult(sessionResponse)
                }
            }

            override fun onFailure(call: Call<SessionResponse?>, t: Throwable) {

            }
        })
    }

    fun logSignInSession(
        appSessionToken: String?,
        viewerSignInSessionToken: String?,
        onResult: (ViewerSignInSessionResponse) -> Unit
    ) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        // The sign-in session token travels in the request body as a command object, while the app
        // session token goes in the Authorization header.
        val call = service.logSignInSession(
            "Bearer $appSessionToken",
            CreateOrUpdateViewerSignInSessionCommand(viewerSignInSessionToken)
        )
        call.enqueue(object : Callback<ViewerSignInSessionResponse> {

            override fun onResponse(
                call: Call<ViewerSignInSessionResponse>,
                response: Response<ViewerSignInSessionResponse>
            ) {
                // As in logSession, a missing body or any failure produces no callback at all.
                response.body()?.let { onResult(it) }
            }

            override fun onFailure(call: Call<ViewerSignInSessionResponse>, t: Throwable) {

            }
        })
    }

    /**
     * onResult is typed Any? and receives the body even when it is null, so a successful
     * invitation with an empty response still counts as success.
     */
    fun inviteViewersToFamily(
        appSessionToken: String?,
        familyId: Int,
        invitees: List<CreateInvitationDto>,
        onFailure: ((Throwable?) -> Unit)?,
        onError: ((Int, ErrorResponse?) -> Unit)?,
        onResult: (Any?) -> Unit
    ) {
        val inviteViewersToFamilyRequest = serviceBuilder.buildService(IApiService::class.java)
        val call = inviteViewersToFamilyRequest.inviteViewersToFamily(
            "Bearer $appSessionToken",
            InviteViewersToFamilyCommand(familyId, invitees)
        )
        call.enqueue(object : Callback<Any?> {
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                onFailure?.invoke(t)
            }

            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                if (!response.isSuccessful) {
                    // The error body is read and parsed only when a handler exists. Any parsing
                    // exception becomes null, so onError still receives the status code when the
                    // error text is not JSON.
                    onError?.let {
                        val errorResponse = try {
                            Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        onError(response.code(), errorResponse)
                    }
                } else {
                    onResult(response.body())
                }
            }
        })
    }

    /**
     * The only method here that sends no Authorization header. Failures pass through the raw error
     * string, not a parsed ErrorResponse.
     */
    fun sendSupportTicket(
        fullName: String,
        userEmail: String,
        centerName: String,
        ticketReason: String,
        onFailure: ((Any?) -> Unit)?,
        onError: ((Int, String?) -> Unit)?,
        onResult: (Any?) -> Unit
    ) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        val call = service.sendSupportTicket(
            SendSupportTicketCommand(fullName, userEmail, centerName, ticketReason)
        )
        call.enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
                onFailure?.invoke(t)
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!response.isSuccessful) {
                    onError?.let { onError(response.code(), response.errorBody()?.string()) }
                } else {
                    onResult(response.body())
                }
            }
        })
    }

    fun getRoomRequestOptions(
        appSessionToken: String?,
        roomRequestOptions: RoomRequestOptions,
        onFailure: ((Throwable?) -> Unit)?,
        onError: ((Int, ErrorResponse?) -> Unit)?,
        onResult: (OptionResponse) -> Unit
    ) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        // For example, CLASS with token "abc" calls getRoomRequestClassOptions(service, "Bearer
        // abc").
        val call = roomRequestOptions.getOptions(service, "Bearer $appSessionToken")
        call.enqueue(object : Callback<OptionResponse> {
            override fun onFailure(call: Call<OptionResponse>, t: Throwable) {
                onFailure?.invoke(t)
            }

            override fun onResponse(
                call: Call<OptionResponse>,
                response: Response<OptionResponse>
            ) {
                if (!response.isSuccessful) {
                    onError?.let {
                        val errorResponse = try {
                            Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        onError(response.code(), errorResponse)
                    }
                } else {
                    // onResult returns Unit, which is non-null, so the elvis branch runs only when
                    // the body itself is null and then reports onFailure(null).
                    response.body()?.let(onResult) ?: onFailure?.invoke(null)
                }
            }
        })
    }

    /**
     * childId and classId are both passed by name into the command, so swapping their order in
     * SubmitRoomRequestCommand cannot silently mix them up here.
     */
    fun submitRoomRequest(
        appSessionToken: String?,
        childId: Int,
        classId: Int,
        onFailure: ((Any?) -> Unit)?,
        onError: ((Int, ErrorResponse?) -> Unit)?,
        onResult: (Any?) -> Unit
    ) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        val call = service.submitRoomRequest(
            "Bearer $appSessionToken",
            SubmitRoomRequestCommand(childId = childId, classId = classId)
        )
        call.enqueue(object : Callback<Any?> {
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                onFailure?.invoke(t)
            }

            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                if (!response.isSuccessful) {
                    onError?.let {
                        val errorResponse = try {
                            Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        onError(response.code(), errorResponse)
                    }
                } else {
                    // Like inviteViewersToFamily, success forwards the possibly null body without
                    // treating its absence as a failure.
                    onResult(response.body())
                }
            }
        })
    }

    /**
     * Follows the getRoomRequestOptions pattern: a parsed ErrorResponse on non-2xx, and
     * onFailure(null) when a successful response carries no body.
     */
    fun getFeatures(
        appSessionToken: String?,
        onFailure: ((Any?) -> Unit)?,
        onError: ((Int, ErrorResponse?) -> Unit)?,
        onResult: (FeaturesResponse) -> Unit
    ) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        val call = service.getFeatures("Bearer $appSessionToken")
        call.enqueue(object : Callback<FeaturesResponse> {
            override fun onFailure(call: Call<FeaturesResponse>, t: Throwable) {
                onFailure?.invoke(t)
            }

            override fun onResponse(
                call: Call<FeaturesResponse>,
                response: Response<FeaturesResponse>
            ) {
                if (!response.isSuccessful) {
                    onError?.let {
                        val errorResponse = try {
                            Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        onError(response.code(), errorResponse)
                    }
                } else {
                    // When onFailure is null and the body is missing, the whole expression
                    // evaluates to null and the response is dropped without any callback.
                    response.body()?.let(onResult) ?: onFailure?.invoke(null)
                }
            }
        })
    }
}
