/*
 * Drives the streaming screen end to end under Robolectric against the StandIn server, signing in
 * as parent, grandma or busy, whose server data differ in limits, cameras and Stream Shield. Each
 * test reaches the screen through signedIn, or through startApp with addStreamFragment. It then
 * reads views of the StreamFragment nested in the host TALVATIXFragment, the host's view model and
 * the request lines the server logged. waitUntil runs the looper while real answers arrive, and
 * passTime advances the looper clock for timers such as the session limit and the periodic
 * reports.
 */
package com.talvatix.streaming

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.talvatix.StandIn
import com.talvatix.click
import com.talvatix.findText
import com.talvatix.host
import com.talvatix.latestDialog
import com.talvatix.passTime
import com.talvatix.shows
import com.talvatix.signedIn
import com.talvatix.startApp
import com.talvatix.stream
import com.talvatix.streamShown
import com.talvatix.viewModel
import com.talvatix.waitUntil
import com.talvatix.viewer.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamScreenTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Looks the id up inside the current StreamFragment's view on each call, so it never holds on
     * to an old view.
     */
    private fun MainActivity.streamView(id: Int) = stream().requireView().findViewById<View>(id)

    private fun MainActivity.text(id: Int) = (streamView(id) as TextView).text.toString()

    /**
     * Waits until the sheet with this tag in StreamFragment's child manager has a view, then reads
     * one TextView. It dismisses the sheet afterwards so the next card's sheet is the one found.
     */
    private fun MainActivity.sheetText(tag: String, id: Int): String {
        waitUntil { stream().childFragmentManager.findFragmentByTag(tag)?.view != null }
        val sheet = stream().childFragmentManager.findFragmentByTag(tag) as DialogFragment
        return sheet.requireView().findViewById<TextView>(id).text.toString().also { sheet.dismiss() }
    }

    /**
     * RecyclerView binds only rows on screen, so the carousel is scrolled to the position and the
     * looper is run until that row has a view holder; after that the !! holds.
     */
    private fun MainActivity.camera(position: Int): View {
        val cameras = streamView(R.id.stream_recycler_view) as RecyclerView
        cameras.scrollToPosition(position)
        waitUntil { cameras.findViewHolderForAdapterPosition(position) != null }
        return cameras.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The URI of the player's current media item as text. A missing player, item or configuration
     * yields the string null, which none of the comparisons below match.
     */
    private fun MainActivity.playing() =
        (streamView(R.id.stream_video_view) as PlayerView).player?.currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * Infix and binds tighter than !=, so FLAG_SECURE is masked out of the window flags before the
     * comparison with zero.
     */
    private fun MainActivity.secure() =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * parent's data give 3 daily sessions, 0 of them used, and a one-minute session, shown as 0 /
     * 3 and 1:00. Each card opens its own bottom sheet that states the same numbers in words.
     */
    @Test
    fun showsTheAllowanceAndSessionLengthAndTheirCardsOpenSheets() {
        val activity = signedIn("parent", "sunshine")
        assertEquals("0 / 3", activity.text(R.id.login_allowance_text))
        assertEquals("1:00", activity.text(R.id.session_window_text))

        activity.streamView(R.id.login_allowance_card).performClick()
        assertEquals(
            "You have used 0 of your 3 daily viewing sessions.",
            activity.sheetText("LoginAllowanceSheet", R.id.login_allowance_sheet_text)
        )
        activity.streamView(R.id.session_window_card).performClick()
        assertEquals(
            "You have a maximum limit of 1 minutes per viewing session.",
            activity.sheetText("SessionWindowSheet", R.id.session_window_sheet_text)
        )
    }

    @Test
    fun withoutLimitsBothCardsSayUnlimitedAndAnEventCameraShowsItsOwnThumbnail() {
        // grandma has no limits, so both cards read Unlimited. Carousel position 1 is an event
        // camera whose row must show its own thumbnail and the play icon, and the request log must
        // contain no fetch of camera-6-thumb.
        val activity = signedIn("grandma", "cookies")
        assertEquals("Unlimited", activity.text(R.id.login_allowance_text))
        assertEquals("Unlimited", activity.text(R.id.session_window_text))
        activity.streamView(R.id.login_allowance_card).performClick()
        assertEquals(
            "You currently do not have a limit on the amount of daily viewing sessions.",
            activity.sheetText("LoginAllowanceSheet", R.id.login_allowance_sheet_text)
        )

        val event = activity.camera(1)
        assertTrue(event.findText("Holiday Show") != null)
        assertNotNull(event.findViewById<ImageView>(R.id.carousel_thumbnail_image).drawable)
        assertTrue(event.findViewById<View>(R.id.carousel_play_icon).isShown)
        assertFalse(standIn.requests.any { it.contains("camera-6-thumb") })
        // No camera has Stream Shield, so screenshots stay allowed.
        assertFalse(activity.secure())
        assertFalse(activity.streamView(R.id.stream_shield_banner).isShown)
    }

    /**
     * parent's three cameras expect their own thumbnail, the sleep placeholder and the disabled
     * placeholder in turn. Only the first shows the play icon, and every image must have been
     * requested from the server's /media path.
     */
    @Test
    fun carouselShowsSleepAndDisabledPlaceholdersAndThePlayIconOnlyOnViewableCameras() {
        val activity = signedIn("parent", "sunshine")
        val expected = listOf(
            Triple("Infant Room", "camera-1-thumb.png", true),
            Triple("Toddler Room", "sleep-thumb.png", false),
            Triple("Playground", "disabled-thumb.png", false),
        )
        expected.forEachIndexed { position, (name, thumbnail, playable) ->
            val item = activity.camera(position)
            assertTrue(item.findText(name) != null)
            assertEquals(playable, item.findViewById<View>(R.id.carousel_play_icon).visibility == View.VISIBLE)
            waitUntil { standIn.requests.any { it.startsWith("GET /media/$thumbnail") } }
        }

        // A row recycled for a sleeping camera with no placeholder keeps neither the icon nor the image.
        val row = activity.camera(0)
        val image = row.findViewById<ImageView>(R.id.carousel_thumbnail_image)
        // Waits until camera 0's thumbnail is set, so the assert below shows that the rebind
        // cleared a real drawable.
        waitUntil { image.drawable != null }
        val result = (activity.host().viewModel().cameraResponse.value as NetworkResponse.Success).data.result
        val holder = (activity.streamView(R.id.stream_recycler_view) as RecyclerView).getChildViewHolder(row)
        // A fresh adapter over a copy of the loaded result, with the sleep placeholder URL
        // emptied, binds position 1 (the sleeping camera) into the holder that showed camera 0.
        CarouselAdapter(result.copy(sleepThumbnailImageUrl = "")) {}.onBindViewHolder(holder as CarouselAdapter.CarouselItemViewHolder, 1)
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.carousel_play_icon).visibility)
        assertNull(image.drawable)
    }

    @Test
    fun usedUpAllowanceWithoutAnEventCameraShowsTheLimitInsteadOfCameras() {
        // busy has used all sessions and has no event camera. The test expects the limit message
        // in place of the list and no adapter set on the carousel.
        val activity = signedIn("busy", "overtime")
        waitUntil { activity.streamView(R.id.cameras_error_text).isShown }
        assertEquals("You have used all of your viewing sessions for today.", activity.text(R.id.cameras_error_text))
        assertNull((activity.streamView(R.id.stream_recycler_view) as RecyclerView).adapter)
    }

    @Test
    fun streamShieldBlocksScreenshotsShowsTheBannerAndItsDialogUntilAgreed() {
        val activity = signedIn("parent", "sunshine")
        // The Stream Shield dialog is recognised by its agree button. While it shows, the window
        // must be secure and the banner visible.
        waitUntil { latestDialog().findViewById<View>(R.id.stream_shield_agree_button) != null }
        assertTrue(activity.secure())
        assertTrue(activity.streamView(R.id.stream_shield_banner).isShown)

        val dialog = latestDialog()
        dialog.findViewById<View>(R.id.stream_shield_agree_button).performClick()
        // Agreeing closes the dialog and records the choice in the view model, which outlives the
        // dialog.
        assertFalse(dialog.isShowing)
        assertEquals(true, activity.host().viewModel().streamShieldDialogDismissed.value)

        activity.streamView(R.id.stream_shield_info_bubble).performClick()
        // The info bubble must open a new Stream Shield dialog. It is compared by identity so the
        // one already dismissed does not count.
        waitUntil { latestDialog() !== dialog && latestDialog().isShowing }
        assertNotNull(latestDialog().findViewById<View>(R.id.stream_shield_agree_button))
    }

    @Test
    fun tappingACameraPlaysItsStreamLogsTheSessionAndTimesOutToLogout() {
        // Tapping camera 0 must play camera-1.mp4 from the server, and the session card still
        // reads 1:00 at that point.
        val activity = signedIn("parent", "sunshine")
        activity.camera(0).performClick()
        waitUntil { activity.playing() == standIn.url + "/media/camera-1.mp4" }
        assertEquals("1:00", activity.text(R.id.session_window_text))

        // The camera session must be posted within 20 seconds of looper time. The one-minute limit
        // then ends with the Session Ended dialog and the player back on a packaged
        // android.resource video, and confirming that dialog signs out.
        passTime(Duration.ofSeconds(20)) { standIn.requests.any { it.startsWith("POST /api/Mobile/camera-sessions") } }
        passTime(Duration.ofMinutes(5)) { latestDialog().shows("Session Ended") }
        assertTrue(activity.playing().startsWith("android.resource://"))

        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        waitUntil { activity.shows("Logged out successfully") }
        assertFalse(activity.streamShown())
    }

    @Test
    fun anHttpErrorOnTheStreamSaysSoAndReturnsToTheIdleVideo() {
        // grandma's camera 0 plays camera-4.mp4, and the test expects it to fail with an HTTP
        // error. The player must return to the packaged idle video, the error message must show
        // and no camera may remain selected.
        val activity = signedIn("grandma", "cookies")
        activity.camera(0).performClick()
        waitUntil { activity.playing().endsWith("camera-4.mp4") }
        passTime(Duration.ofMinutes(2)) { activity.playing().startsWith("android.resource://") }
        assertNotNull(activity.window.decorView.findText("There was an issue with viewing the stream, please try again later."))
        assertNull(activity.host().viewModel().selectedCamera.value)
    }

    @Test
    fun signInSessionIsReportedEvery30SecondsWithTheLastId() {
        val activity = signedIn("parent", "sunshine")
        // The first report carries an empty JSON body; each later one carries the session id that
        // the view model stored from the previous answer.
        val notifications = { standIn.requests.filter { it.startsWith("POST /api/Mobile/sign-in-sessions/notify") } }
        waitUntil { notifications().size == 1 && activity.host().viewModel().lastSignInSessionId != null }
        assertEquals("POST /api/Mobile/sign-in-sessions/notify {}", notifications()[0])
        val id = activity.host().viewModel().lastSignInSessionId

        // After 29 seconds of looper time, 200 ms for any network thread and a drain of the
        // looper, a second report must not have gone out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications().size)
        // The 30th second must bring the second report within two more seconds.
        passTime(Duration.ofSeconds(2)) { notifications().size == 2 }
        assertEquals("POST /api/Mobile/sign-in-sessions/notify {\"sessionId\":\"$id\"}", notifications()[1])
    }

    @Test
    fun anExpiredTokenShowsItsDialogAndClosingItSignsOut() {
        // Without signing in, the stream fragment is added with this token, and the test expects
        // the expired-token dialog. Its negative button must sign out.
        val activity = startApp()
        activity.addStreamFragment("signed-out-token")
        waitUntil { latestDialog().shows("Your authentication token has expired. You may need to log in again.") }
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_NEGATIVE)
        waitUntil { activity.shows("Logged out successfully") }
        assertFalse(activity.streamShown())
    }

    @Test
    fun otherErrorsShowTheFailureDialogAndNoCamerasAndSignOut() {
        // Replaces the platform base URL that StandIn set with an /elsewhere/ path on the same
        // server before the app starts. The test then expects the viewer details request and the
        // cameras request to fail.
        System.setProperty("platform.base.url", standIn.url + "/elsewhere/")
        val activity = startApp()
        activity.addStreamFragment("any-token")
        // Viewer details and cameras fail at once; whichever answer comes first shows its dialog.
        val failures = listOf("logging you in", "getting your cameras").map { "There was an issue with $it. Please try again later." }
        waitUntil { failures.any { latestDialog().shows(it) } }
        // Besides the dialog, the camera list must read No cameras available.
        waitUntil { activity.stream().requireView().findText("No cameras available")?.isShown == true }
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_NEGATIVE)
        waitUntil { activity.shows("Logged out successfully") }
    }

    @Test
    fun logoutHandsItsFlagsUpAndClearsFlagSecure() {
        // Runs once for parent and once for grandma; the migration_ongoing flag handed up is
        // expected false for parent and true for grandma.
        for ((account, migrationOngoing) in listOf(("parent" to "sunshine") to false, ("grandma" to "cookies") to true)) {
            val activity = signedIn(account.first, account.second)
            var flags: android.os.Bundle? = null
            // Listens on the host's child fragment manager, one level above where the event is
            // raised. The activity is the lifecycle owner, so the result is delivered while it is
            // started.
            activity.host().childFragmentManager.setFragmentResultListener("exit_event", activity) { _, b -> flags = b }
            // Raises the exit event on StreamFragment's child manager with only
            // user_manually_logged_out; the bad_auth_token and migration_ongoing values checked
            // below must be added on the way up.
            activity.stream().childFragmentManager.setFragmentResult("exit_event", bundleOf("user_manually_logged_out" to true))
            waitUntil { flags != null }
            assertEquals(true, flags!!.getBoolean("user_manually_logged_out"))
            assertEquals(false, flags!!.getBoolean("bad_auth_token"))
            assertEquals(migrationOngoing, flags!!.getBoolean("migration_ongoing"))
            // Once logout is handed up, FLAG_SECURE must be cleared for either account.
            assertFalse(activity.secure())
        }
    }
}
