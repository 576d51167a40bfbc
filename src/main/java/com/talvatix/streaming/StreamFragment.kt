/*
 * Runs the live-camera screen. A Media3 ExoPlayer bound to a PlayerView plays either the selected
 * camera's stream or a bundled idle video on loop, while observers on the shared view model fill
 * in the session allowance, the session timer, the camera carousel and the error dialogs. onStart
 * creates a player together with an observer of the selected camera, and onStop releases both; the
 * data observers are registered once per view in onViewCreated. A tap in the carousel selects a
 * camera through the view model, and its selectedCamera value then drives the player. The error
 * dialogs, the session timeout dialog and a child fragment's exit result all end in logout, which
 * clears the secure window flag and posts EXIT_EVENT to the parent.
 */
package com.talvatix.streaming

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class StreamFragment : Fragment(R.layout.fragment_stream) {

    /**
     * The view model is scoped to the parent fragment, so this fragment shares one instance with
     * any other fragment that uses the same owner.
     */
    private val viewModel by viewModels<TALVATIXViewModel>(ownerProducer = { requireParentFragment() })

    private lateinit var fragmentRoot: View

    private var supportMenuButtonView: View? = null

    private var videoView: PlayerView? = null

    private var progressBar: ProgressBar? = null

    private var streamShieldBanner: LinearLayout? = null

    /**
     * Snapshot of the view model's token, taken once in onCreate; later changes to the LiveData
     * are not reflected here.
     */
    private var platformToken: String? = null

    private var platformBaseUrl: String? = null

    private var loginAllowanceCard: View? = null
    private var sessionWindowCard: View? = null

    /**
     * Shared guard for the three error dialogs: getAndSet(true) lets only the first of them
     * appear. If viewer details and cameras both fail, the user sees one dialog and one logout.
     * Nothing in this class resets the flag.
     */
    private val errorDialogShown = AtomicBoolean(false)

    /**
     * Kept so that onStop can remove exactly the observer that the current player registered;
     * onStart adds a new one each time.
     */
    private var playerSelectedCameraObserver: Observer<Camera?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        platformToken = viewModel.platformToken.value
        platformBaseUrl = viewModel.platformBaseUrl.value
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentRoot = view

        initializeVideoView()

        initializeSupportMenuButtonView()

        initializeStreamShieldBannerViews()

        // Exit results from child sheets are forwarded to logout, carrying whether the user logged
        // out manually.
        childFragmentManager.setFragmentResultListener(TALVATIXFragment.EXIT_EVENT, this) { _, bundle ->
            logout(bundle.getBoolean(TALVATIXFragment.USER_MANUALLY_LOGGED_OUT))
        }

        setupObservers()

        // Called after setupObservers, and tied to the view lifecycle rather than the fragment
        // lifecycle.
        viewModel.startSignInSessionJob(viewLifecycleOwner)
    }

    private fun initializeVideoView() {
        videoView = fragmentRoot.findViewById(R.id.stream_video_view)
        videoView?.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            (view.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                // In landscape (root wider than tall) the video takes the full root height.
                // Otherwise a height of 0 means match-constraint in ConstraintLayout, so the
                // constraints size the view.
                val height = if (fragmentRoot.width > fragmentRoot.height) fragmentRoot.height else 0
                it.height = height
            }
        }
        videoView?.useController = false
    }

    /**
     * Attaches a fresh player to the video view; called from onStart, while onStop releases it again.
     */
    private fun addNewPlayerToVideoView() {
        videoView?.run {
            // The progress bar reference is looked up again each time a player is attached.
            progressBar = fragmentRoot.findViewById(R.id.stream_progress_bar)
            val player = buildPlayer().apply {
                volume = 1f
                repeatMode = Player.REPEAT_MODE_ALL
                playWhenReady = true
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_BUFFERING -> {
                                // The view model's session timer is paused only while buffering;
                                // every other state resumes it.
                                progressBar?.isVisible = true
                                viewModel.pauseSessionTimer()
                            }
                            Player.STATE_ENDED, Player.STATE_READY, Player.STATE_IDLE -> {
                                progressBar?.visibility = View.INVISIBLE
                                viewModel.resumeSessionTimer()
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("TALVATIX_PLAYER", error.message ?: "Unknown error")

                        // Only HTTP data source failures get a snackbar and a deselect. Other
                        // playback errors are only logged and leave the current selection in
                        // place.
                        if (error.cause is HttpDataSource.HttpDataSourceException) {
                            Snackbar.make(
                                fragmentRoot,
                                "There was an issue with viewing the stream, please try again later.",
                                Snackbar.LENGTH_LONG
                            ).show()
                            // Deselecting sets selectedCamera to null, so the observer below stops
                            // the player and switches it to the idle video.
                            viewModel.deselectCamera()
                        }
                    }
                })
            }

            val playerSelectedCameraObserver = Observer<Camera?> { selectedCamera ->
                if (player.isPlaying || selectedCamera == null) {
                    player.stop()
                }
                if (selectedCamera != null) {
                    MediaItem.Builder().setUri(Uri.parse(selectedCamera.streamUrl)).build().let {
                        player.setMediaItem(it)
                    }
                    // playWhenReady was set to true above, so prepare is enough to start playback
                    // as soon as the item is ready.
                    player.prepare()
                } else {
                    // A null selection plays the bundled clip, which loops because repeatMode is
                    // REPEAT_MODE_ALL.
                    playIdleVideo(player)
                }
            }
            // With LiveData, the current selectedCamera value is delivered to this observer right
            // away, so a newly built player picks up the existing selection or the idle video.
            viewModel.selectedCamera.observe(viewLifecycleOwner, playerSelectedCameraObserver)

            this@StreamFragment.playerSelectedCameraObserver = playerSelectedCameraObserver

            // Inside run, this refers to the PlayerView, so this line binds the new player to the
            // view that onStop later reads and releases.
            this.player = player
        }
    }

    private fun initializeSupportMenuButtonView() {
        supportMenuButtonView = fragmentRoot.findViewById(R.id.support_menu_button)
        supportMenuButtonView?.setOnClickListener {
            // The support sheet opens only once viewerDetails holds some value, whether success or
            // error. Before that, taps are ignored.
            viewModel.viewerDetails.value?.let {
                SupportBottomSheet()
                    .show(childFragmentManager, SupportBottomSheet.TAG)
            }
        }
    }

    private fun initializeStreamShieldBannerViews() {
        streamShieldBanner = fragmentRoot.findViewById(R.id.stream_shield_banner)
        streamShieldBanner?.findViewById<TextView>(R.id.stream_shield_text)?.let {
            val bannerText = getString(R.string.stream_shield_banner)
            it.text = SpannableString(bannerText).apply {
                // Everything from the phrase to the end of the string is bolded.
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    bannerText.indexOf("Stream Shield Technology"),
                    bannerText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        streamShieldBanner?.findViewById<ImageView>(R.id.stream_shield_info_bubble)?.let {
            it.setOnClickListener { showStreamShieldDialog() }
        }
    }

    @OptIn(UnstableApi::class)
    private fun buildPlayer() = ExoPlayer.Builder(requireContext())
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(requireContext())
                .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(5) {
                    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                        val e = loadErrorInfo.exception

                        // Errors that retrying can't fix fail at once; everything else is retried after six seconds
                        return if (e is ParserException || e is FileNotFoundException || e is HttpDataSource.CleartextNotPermittedException || e is Loader.UnexpectedLoaderException || DataSourceException.isCausedByPositionOutOfRange(e)) {
                            C.TIME_UNSET
                        } else {
                            6_000
                        }
                    }
                })
        ).build()

    private fun playIdleVideo(player: Player) {
        // Builds an android.resource URI from the package name and the raw resource id.
        val mediaItem =
            MediaItem.fromUri(("android.resource://" + activity?.packageName + "/" + R.raw.dashboard_video).toUri())
        player.setMediaItem(mediaItem)
        player.prepare()
    }

    override fun onStart() {
        super.onStart()
        addNewPlayerToVideoView()
    }

    override fun onStop() {
        super.onStop()
        videoView?.also { playerView ->
            playerView.player?.release()
            playerView.player = null
        }
        playerSelectedCameraObserver?.let {
            // Removing the observer stops a released player from receiving further selection
            // changes. onStart registers a fresh observer with the next player.
            viewModel.selectedCamera.removeObserver(it)
        }
        playerSelectedCameraObserver = null
    }

    private fun setupObservers() {
        viewModel.viewerDetails.observe(viewLifecycleOwner) { resource ->
            when (resource) {
                is NetworkResponse.Success -> {
                    val viewerDetails = resource.data
                    val loginAllowanceText =
                        fragmentRoot.findViewById<TextView>(R.id.login_allowance_text)
                    val sessionWindowText =
                        fragmentRoot.findViewById<TextView>(R.id.session_window_text)
                    val loginAllowanceSheetMessage: String
                    val sessionWindowSheetMessage: String

                    // A null maximum count means unlimited sessions. Otherwise the card shows used
                    // / max, for example 2 / 5.
                    if (viewerDetails.viewerCameraSessionMaxCount == null) {
                        loginAllowanceText?.text = "Unlimited"
                        loginAllowanceSheetMessage =
                            "You currently do not have a limit on the amount of daily viewing sessions."
                    } else {
                        loginAllowanceText?.text =
                            "${viewerDetails.sessionCount} / ${viewerDetails.viewerCameraSessionMaxCount}"
                        loginAllowanceSheetMessage =
                            "You have used ${viewerDetails.sessionCount} of your ${viewerDetails.viewerCameraSessionMaxCount} daily viewing sessions."
                    }

                    if (viewerDetails.viewerCameraSessionMaxLengthInMinutes == null) {
                        sessionWindowText?.text = "Unlimited"
                        sessionWindowSheetMessage =
                            "You currently do not have a limit on the amount of time you can view streams."
                    } else {
                        sessionWindowText?.text =
                            "${viewerDetails.viewerCameraSessionMaxLengthInMinutes}:00"
                        sessionWindowSheetMessage =
                            "You have a maximum limit of ${viewerDetails.viewerCameraSessionMaxLengthInMinutes} minutes per viewing session."
                    }

                    // The click listeners are set again on every Success emission, replacing the
                    // ones that held older messages.
                    loginAllowanceCard = fragmentRoot.findViewById(R.id.login_allowance_card)
                    loginAllowanceCard?.setOnClickListener {
                        Bundle().apply bundle@{
                            putString("message", loginAllowanceSheetMessage)
                            LoginAllowanceSheet().apply {
                                arguments = this@bundle
                                show(this@StreamFragment.childFragmentManager, LoginAllowanceSheet.TAG)
                            }
                        }
                    }

                    sessionWindowCard = fragmentRoot.findViewById(R.id.session_window_card)
                    sessionWindowCard?.setOnClickListener {
                        Bundle().apply bundle@{
                            putString("message", sessionWindowSheetMessage)
                            SessionWindowSheet().apply {
                                arguments = this@bundle
                                show(this@StreamFragment.childFragmentManager, SessionWindowSheet.TAG)
                            }
                        }
                    }
                }
                is NetworkResponse.Error -> {
                    with(resource.code) {
                        when {
                            // 401 and 403 are treated as an expired token, so logout reports
                            // badAuthToken. Any other code gets the generic login failure dialog.
                            this == HttpURLConnection.HTTP_UNAUTHORIZED || this == HttpURLConnection.HTTP_FORBIDDEN -> {
                                showBadAuthTokenDialog()
                            }

                            else -> {
                                showFailedToGetUserDetailsDialog()
                            }
                        }
                    }
                }

                else -> {}
            }
        }

        viewModel.cameraResponse.observe(viewLifecycleOwner) { resource ->
            when (resource) {
                is NetworkResponse.Error -> {
                    with(resource.code) {
                        when {
                            // Same split as for viewer details: 401 or 403 means an expired token,
                            // and anything else means the cameras could not be fetched.
                            this == HttpURLConnection.HTTP_UNAUTHORIZED || this == HttpURLConnection.HTTP_FORBIDDEN -> {
                                showBadAuthTokenDialog()
                            }

                            else -> {
                                showFailedToGetCamerasDialog()
                            }
                        }
                    }
                }

                else -> {}
            }
        }

        viewModel.cameraSessionMsRemaining.observe(viewLifecycleOwner) {
            // Integer division on milliseconds: for 125000 ms, minutes = 2, and seconds = 5000 /
            // 1000 = 5, which is formatted as "05".
            val sessionWindowTimerMinutes = it / 60000
            val sessionWindowTimerSeconds = (it % 60000) / 1000
            val sessionWindowText =
                fragmentRoot.findViewById<TextView>(R.id.session_window_text)
            sessionWindowText?.text = getString(R.string.session_window_timer_template,
                sessionWindowTimerMinutes,
                String.format(Locale.US, "%02d", sessionWindowTimerSeconds)
            )
        }

        viewModel.streamingState.observe(viewLifecycleOwner) {
            if (it == StreamingState.FINISHED) {
                // The camera is deselected first so the player falls back to the idle video before
                // the timeout dialog appears.
                viewModel.deselectCamera()
                showSessionTimeoutDialog()
            }
        }

        // Merges the two responses so the carousel is built only from a combined result. Each
        // source calls combine with the latest value of the other.
        val combined =
            MediatorLiveData<NetworkResponse<Pair<ViewerDetails, CameraResponse>>>().also { m ->

                m.addSource(viewModel.viewerDetails) { viewerDetails ->
                    val result = viewerDetails.combine(viewModel.cameraResponse.value)

                    // The value is set only when the merged result differs by equals. This avoids
                    // rebuilding the adapter, or showing the Stream Shield dialog again, for an
                    // identical result.
                    if (m.value != result) {
                        m.value = result
                    }
                }

                m.addSource(viewModel.cameraResponse) { cameras ->
                    val result = viewModel.viewerDetails.value.combine(cameras)

                    if (m.value != result) {
                        m.value = result
                    }
                }
            }

        combined.observe(viewLifecycleOwner) { resource ->
            val camerasErrorText: TextView? = fragmentRoot.findViewById(R.id.cameras_error_text)

            when (resource) {
                is NetworkResponse.Success -> with(resource.data) {
                    // The Pair is destructured into the viewer details and the camera response.
                    val (viewerDetails, cameras) = this
                    val streamsRecyclerView =
                        fragmentRoot.findViewById<RecyclerView>(R.id.stream_recycler_view)
                    streamsRecyclerView?.apply {
                        isHorizontalScrollBarEnabled = false
                        isVerticalScrollBarEnabled = false
                        layoutManager =
                            LinearLayoutManager(
                                activity,
                                LinearLayoutManager.HORIZONTAL,
                                false
                            )
                    }

                    fun adapterOnClick(camera: Camera) {
                        // Taps on cameras that are disabled for mobile or outside their schedule
                        // are ignored.
                        if (camera.mobileIsEnabled && camera.scheduleAllowsViewing) {
                            viewModel.selectCamera(camera)
                        }
                    }

                    val cameraResult = cameras.result
                    val maxSessionCount =
                        viewerDetails.viewerCameraSessionMaxCount ?: Int.MAX_VALUE
                    if (viewerDetails.sessionCount >= maxSessionCount && cameraResult.cameras.none { camera -> camera.isEventCamera }) {
                        camerasErrorText?.let { textView ->
                            textView.isVisible = true
                            textView.text = getString(R.string.session_limit_reached)
                        }
                    } else {
                        streamsRecyclerView?.adapter =
                            CarouselAdapter(cameraResult) { camera -> adapterOnClick(camera) }

                        // FLAG_SECURE blocks screenshots and screen recording of the window once
                        // any listed camera has Stream Shield. In the code shown, only logout
                        // clears it.
                        if (cameraResult.cameras.any { it.streamShieldIsEnabled }) {
                            requireActivity().window.setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE
                            )
                            streamShieldBanner?.isVisible = true

                            // The dialog opens on its own only on a first-time login that has not
                            // yet been agreed to. The banner's info icon can still open it at any
                            // time.
                            if (viewModel.firstTimeLogin.value == true && viewModel.streamShieldDialogDismissed.value != true) {
                                showStreamShieldDialog()
                            }
                        }
                    }
                }

                is NetworkResponse.Error -> {
                    // An error from either source hides no content; it only reveals the generic
                    // no-cameras text.
                    camerasErrorText?.let { textView ->
                        textView.isVisible = true
                        textView.text = getString(R.string.no_cameras_available)
                    }
                }

                NetworkResponse.Loading -> {}
            }
        }
    }

    private fun showFailedToGetUserDetailsDialog() {
        if (!errorDialogShown.getAndSet(true)) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Oops")
                .setMessage("There was an issue with logging you in. Please try again later.")
                .setNegativeButton("OK") { _, _ -> }
                .setOnDismissListener { logout() }
                .show()
        }
    }

    private fun showFailedToGetCamerasDialog() {
        if (!errorDialogShown.getAndSet(true)) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Oops")
                .setMessage("There was an issue with getting your cameras. Please try again later.")
                .setNegativeButton("OK") { _, _ -> }
                .setOnDismissListener { logout() }
                .show()
        }
    }

    private fun showBadAuthTokenDialog() {
        if (!errorDialogShown.getAndSet(true)) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Oops")
                .setMessage("Your authentication token has expired. You may need to log in again.")
                .setNegativeButton("OK") { _, _ -> }
                .setOnDismissListener { logout(badAuthToken = true) }
                .show()
        }
    }

    private fun showSessionTimeoutDialog() {
        // This dialog is not guarded by errorDialogShown. Because it is not cancelable, its
        // confirm button is the only way out, and that button logs out.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(resources.getString(R.string.session_timeout_title))
            .setMessage(resources.getString(R.string.session_timeout_message))
            .setPositiveButton(resources.getString(R.string.session_timeout_confirm)) { _, _ ->
                logout()
            }
            .setCancelable(false)
            .show()

    }

    private fun logout(manualLogout: Boolean = false, badAuthToken: Boolean = false) {
        // The secure flag and the banner are reset before the exit result is sent, so the window
        // is no longer marked secure once the streaming screen is left.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        streamShieldBanner?.isVisible = false

        // The result goes out only while a parent fragment exists. setFragmentResult posts it on
        // the parent fragment manager under EXIT_EVENT.
        parentFragment?.let {
            setFragmentResult(
                TALVATIXFragment.EXIT_EVENT,
                bundleOf(
                    TALVATIXFragment.USER_MANUALLY_LOGGED_OUT to manualLogout,
                    TALVATIXFragment.BAD_AUTH_TOKEN to badAuthToken,
                    TALVATIXFragment.MIGRATION_ONGOING to
                            viewModel.features.value.let { featuresResult ->
                                featuresResult is NetworkResponse.Success &&
                                        !featuresResult.data.contains("ActiveOnPBJ")
                            }
                )
            )
        }
    }

    private fun showStreamShieldDialog() {
        // show() inflates the custom layout, so the agree button can be found on the returned
        // dialog right afterwards.
        MaterialAlertDialogBuilder(requireContext())
            .setView(R.layout.stream_shield_dialog)
            .show()
            .apply {
                findViewById<MaterialButton?>(R.id.stream_shield_agree_button)?.setOnClickListener {
                    // Only the agree button records the dismissal. Closing the dialog any other
                    // way leaves it eligible to open on its own again.
                    viewModel.markStreamShieldDialogAsDismissed()
                    this.dismiss()
                }
            }
    }
}
