/*
 * Holds the streaming screen's state as LiveData: the token and base URL from the host fragment,
 * three one-shot fetches, the selected camera, and a streaming state that goes IDLE, ONGOING,
 * FINISHED. fetchViewerData needs the token and URL set first, and it marks each response Loading,
 * then Success or Error. startStreaming relies on loaded viewer details to start a countdown that
 * ends the session, and it also retries a session log in the background. A separate
 * lifecycle-bound job logs the sign-in session every 30 seconds for the latest URL and token.
 */
package com.talvatix.streaming

import android.os.CountDownTimer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * A null receiver, such as a LiveData value that was never set, counts as Loading. A non-null one
 * is handed on to combine with other.
 */
fun <T, U> NetworkResponse<T>?.combine(other: NetworkResponse<U>): NetworkResponse<Pair<T, U>> {
    return if (this == null) NetworkResponse.Loading else combine(other)
}

@OptIn(ExperimentalCoroutinesApi::class)
class TALVATIXViewModel : ViewModel() {
    private var timer: CountDownTimer? = null
    private var signInSessionJob: Job? = null
    private val _platformToken: MutableLiveData<String> = MutableLiveData()
    val platformToken: LiveData<String> = _platformToken
    private val _platformBaseUrl: MutableLiveData<String> = MutableLiveData()
    val platformBaseUrl: LiveData<String> = _platformBaseUrl
    private val _viewerDetails: MutableLiveData<NetworkResponse<ViewerDetails>> = MutableLiveData()
    val viewerDetails: LiveData<NetworkResponse<ViewerDetails>> = _viewerDetails
    private val _cameraResponse: MutableLiveData<NetworkResponse<CameraResponse>> = MutableLiveData()
    val cameraResponse: LiveData<NetworkResponse<CameraResponse>> = _cameraResponse
    private val _firstTimeLogin: MutableLiveData<Boolean> = MutableLiveData(false)
    val firstTimeLogin: LiveData<Boolean> = _firstTimeLogin
    private val _features: MutableLiveData<NetworkResponse<ArrayList<String>>> = MutableLiveData()
    val features: LiveData<NetworkResponse<ArrayList<String>>> = _features
    private val _selectedCamera: MutableLiveData<Camera?> = MutableLiveData(null)
    val selectedCamera: LiveData<Camera?> = _selectedCamera
    private val _streamingState: MutableLiveData<StreamingState> = MutableLiveData(StreamingState.IDLE)
    val streamingState: LiveData<StreamingState> = _streamingState
    private val _cameraSessionMsRemaining: MutableLiveData<Long> = MutableLiveData()
    val cameraSessionMsRemaining: LiveData<Long> = _cameraSessionMsRemaining
    private val _streamShieldDialogDismissed: MutableLiveData<Boolean> = MutableLiveData(false)
    val streamShieldDialogDismissed: LiveData<Boolean> = _streamShieldDialogDismissed
    /**
     * Holds the id returned by the last sign-in log, which is passed into the next log call; it
     * stays null until the first reply.
     */
    internal var lastSignInSessionId: String? = null

    /**
     * Logs the sign-in session every 30 seconds for the latest base URL and token while the
     * owner is at least started.
     */
    fun startSignInSessionJob(owner: LifecycleOwner) {
        // Cancelling first keeps at most one polling job alive when this is called again, for
        // example from a recreated view.
        signInSessionJob?.cancel()

        signInSessionJob = viewModelScope.launch {
            // combine emits only once both LiveData have a value. distinctUntilChanged stops an
            // identical pair from restarting the 30-second cycle.
            combine(platformBaseUrl.asFlow(), platformToken.asFlow()) { url, token -> url to token }
                .distinctUntilChanged()
                .transformLatest { (url, token) ->
                    emitAll(flow {
                        while (this@launch.isActive) {
                            emit(url to token)

                            delay(30_000L)
                        }
                    })
                }
                .flowWithLifecycle(owner.lifecycle, Lifecycle.State.STARTED)
                .collect { (url, token) ->
                    ApiService(url).logSignInSession(token, lastSignInSessionId) { res ->
                        lastSignInSessionId = res.result
                    }
                }
        }
    }

    fun setPlatformToken(token: String) {
        _platformToken.value = token
    }

    fun setBaseUrl(url: String) {
        _platformBaseUrl.value = url
    }

    fun setFirstTimeLogin(firstTimeLogin: Boolean) {
        _firstTimeLogin.value = firstTimeLogin
    }

    /**
     * Switching cameras while ONGOING succeeds without restarting the timer. After FINISHED, or
     * before viewer details have loaded, no camera is stored.
     */
    fun selectCamera(camera: Camera): Boolean {
        if (startStreaming()) {
            _selectedCamera.value = camera
            return true
        }
        return false
    }

    /**
     * The early return avoids sending observers a repeated null. The streaming state is left
     * unchanged.
     */
    fun deselectCamera() {
        if (selectedCamera.value == null) { return }
        _selectedCamera.value = null
    }

    /**
     * Switches the streaming state to ONGOING if allowed, starts a timer to switch the state to
     * FINISHED if the viewer's camera session limit has been reached, and sends a camera session
     * request to the server that will be repeated if the request doesn't succeed.
     *
     * @return true indicating if the state was successfully switched to ONGOING, otherwise false
     */
    fun startStreaming(): Boolean {
        // This cannot throw in practice, because the state starts at IDLE and is only ever set to
        // non-null values.
        when (streamingState.value ?: throw IllegalStateException("Bad streaming state")) {
            StreamingState.IDLE -> {
                val viewerDetailsResponse = viewerDetails.value
                // Null, Loading or Error details leave the state at IDLE, so the caller can try
                // again once the details load.
                if (viewerDetailsResponse !is NetworkResponse.Success) {
                    return false
                }
                // This must come before startSessionTimer, because resumeSessionTimer only creates
                // a timer while the state is ONGOING.
                _streamingState.value = StreamingState.ONGOING

                sendDeferredCameraSessionRequest()

                val sessionMaxLengthMinutes =
                    viewerDetailsResponse.data.viewerCameraSessionMaxLengthInMinutes
                if (sessionMaxLengthMinutes != null) {
                    // For example, 20 minutes gives 1,200,000 ms. With no limit there is no timer
                    // and the session stays ONGOING.
                    startSessionTimer(sessionMaxLengthMinutes * 60_000L)
                }
                return true
            }
            StreamingState.ONGOING -> {
                return true
            }
            // FINISHED is final, because nothing in this class sets the state back to IDLE.
            StreamingState.FINISHED -> {
                return false
            }
        }
    }

    /**
     * Recursively sends a camera session request to the server after a 15 second delay until the
     * request succeeds.
     */
    internal fun sendDeferredCameraSessionRequest() {
        viewModelScope.launch {
            // The URL and token are read after the delay on every attempt, so each retry uses the
            // latest values. The !! throws if either is still unset then.
            delay(15_000L)
            ApiService(platformBaseUrl.value!!).logSession(
                platformToken.value!!,
            ) {
                // Only a reply whose result is false schedules another attempt, again 15 seconds
                // later, whatever the streaming state is by then.
                if (!it.result) {
                    sendDeferredCameraSessionRequest()
                }
            }
        }
    }

    /**
     * Dropping any running timer first lets resumeSessionTimer, which does nothing while a timer
     * exists, build one with the new duration.
     */
    private fun startSessionTimer(cameraSessionMsRemaining: Long) {
        pauseSessionTimer()
        _cameraSessionMsRemaining.value = cameraSessionMsRemaining
        resumeSessionTimer()
    }

    fun resumeSessionTimer() {
        // The null check makes repeated resumes harmless. A resume restarts from the last ticked
        // value, which can be up to one second more than the time actually left. Without a session
        // length there is no remaining time and so no timer.
        if (timer == null && streamingState.value == StreamingState.ONGOING) {
            val timerIn = cameraSessionMsRemaining.value ?: return
            timer = object : CountDownTimer(timerIn, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Ticks come every second, so the stored value can be up to a second stale.
                    // Pause and resume pick up from that value.
                    _cameraSessionMsRemaining.value = millisUntilFinished
                }

                override fun onFinish() {
                    // The timer field is not cleared here. Combined with the FINISHED state, this
                    // means a later resume creates no new timer.
                    _streamingState.value = StreamingState.FINISHED
                }
            }.also { it.start() }
        }
    }

    fun pauseSessionTimer() {
        // The remaining time is kept, so a later resume continues from the last tick instead of
        // from the full length.
        timer?.cancel()
        timer = null
    }

    fun fetchViewerData() {
        val token = platformToken.value
        val platformBaseUrl = platformBaseUrl.value
        if (token == null || platformBaseUrl == null) {
            throw IllegalStateException("platformToken and platformBaseUrl must be initialized")
        }

        val apiService = ApiService(platformBaseUrl)

        // Each fetch runs only while its LiveData is null. A second call, for example after the
        // fragment is recreated, reuses results already loaded or in flight. An Error is also
        // non-null, so a failed fetch is not retried here.
        if (viewerDetails.value == null) {
            _viewerDetails.value = NetworkResponse.Loading
            apiService.getSignedInUserDetails(
                appSessionToken = token,
                onFailure = {
                    _viewerDetails.value = NetworkResponse.Error(0)
                },
                onError = { code, _ ->
                    _viewerDetails.value = NetworkResponse.Error(code)
                },
                onResult = {
                    _viewerDetails.value = NetworkResponse.Success(it.result)
                }
            )
        }

        if (cameraResponse.value == null) {
            _cameraResponse.value = NetworkResponse.Loading
            apiService.getCamerasForUser(
                appSessionToken = token,
                onFailure = {
                    _cameraResponse.value = NetworkResponse.Error(0)
                },
                onError = { code, _ ->
                    _cameraResponse.value = NetworkResponse.Error(code)
                },
                onResult = {
                    _cameraResponse.value = NetworkResponse.Success(it)
                }
            )
        }

        if (features.value == null) {
            _features.value = NetworkResponse.Loading
            apiService.getFeatures(
                appSessionToken = token,
                onFailure = {
                    _features.value = NetworkResponse.Error(0)
                },
                onError = { code, _ ->
                    _features.value = NetworkResponse.Error(code)
                },
                onResult = {
                    _features.value = NetworkResponse.Success(it.result)
                }
            )
        }
    }

    fun markStreamShieldDialogAsDismissed() {
        // The flag only ever goes from false to true. The guard spares observers a repeated true.
        if (streamShieldDialogDismissed.value == true) { return }
        _streamShieldDialogDismissed.value = true
    }

    override fun onCleared() {
        super.onCleared()
        // CountDownTimer is not tied to viewModelScope, so it has to be cancelled here. Otherwise
        // it would keep ticking into this cleared ViewModel.
        timer?.cancel()
        signInSessionJob?.cancel()
    }
}
