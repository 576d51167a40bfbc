package com.talvatix

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.talvatix.streaming.NetworkResponse
import com.talvatix.streaming.StreamFragment
import com.talvatix.streaming.TALVATIXFragment
import com.talvatix.streaming.TALVATIXViewModel
import java.time.Duration
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.talvatix.viewer.MainActivity
import com.talvatix.viewer.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the server stand-in (stubs/server.py) afresh for each test and points both of the app's
 * base URLs at it; requests holds the lines it logs, one per request. The port stays the same for
 * the whole run, since TicketFragment reads its base URL once.
 */
class StandIn : ExternalResource() {
    private lateinit var process: Process
    val requests = CopyOnWriteArrayList<String>()
    lateinit var url: String

    override fun before() {
        process = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        url = "http://127.0.0.1:" + reader.readLine().substringAfterLast(' ')
        System.setProperty("platform.base.url", url)
        System.setProperty("support.base.url", url)
        thread(isDaemon = true) { reader.forEachLine { requests.add(it) } }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }

    /** Takes the stand-in away, as when the network is gone. */
    fun stop() = after()

    private companion object {
        val port = ServerSocket(0).use { it.localPort }
    }
}

/** Runs the main looper until condition holds, as answers arrive from the stand-in. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

fun View.findText(text: String): TextView? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
    return null
}

fun Activity.shows(text: String) = window.decorView.findText(text)?.isShown == true

/**
 * Starts the app as the launcher does. A device creates the manifest's providers when the app
 * starts; Robolectric only when one is asked for, so Picasso's is created here first.
 */
fun startApp(): MainActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    // A device starts each app in a new process; here Material's snackbar queue and Picasso's
    // instance (with its cache) are statics that would outlive a test's looper and application.
    Class.forName("com.google.android.material.snackbar.SnackbarManager")
        .getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
    Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Types the credentials on the sign-in screen and taps the login button. */
fun MainActivity.logIn(username: String, password: String) {
    findViewById<EditText>(R.id.username_field).setText(username)
    findViewById<EditText>(R.id.password_field).setText(password)
    findViewById<View>(R.id.login_button).performClick()
}

fun MainActivity.streamShown() =
    supportFragmentManager.findFragmentById(R.id.streaming_fragment_view) is TALVATIXFragment

/** Taps the screen at view's centre, as a finger would: whatever lies on top there takes the tap. */
fun Activity.tap(view: View) {
    val at = IntArray(2).also(view::getLocationInWindow)
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
        window.decorView.dispatchTouchEvent(event)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.shows(text: String) = window!!.decorView.findText(text)?.isShown == true

/** Types a PIN into the PIN dialog that is showing. */
fun enterPin(pin: String) = latestDialog().findViewById<EditText>(R.id.pin_input_field).setText(pin)

fun AlertDialog.click(button: Int) {
    getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Signs in with Remember Me on and sets the PIN; the stream screen opens. */
fun MainActivity.signInRemembered(pin: String, username: String = "parent", password: String = "sunshine") {
    findViewById<CompoundButton>(R.id.remember_me_switch).isChecked = true
    logIn(username, password)
    waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pin_input_field) != null }
    enterPin(pin)
    (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
}

/** Signs in with a password and waits for the stream screen's viewer data. */
fun signedIn(username: String, password: String): MainActivity {
    val activity = startApp()
    activity.logIn(username, password)
    waitUntil { activity.streamShown() && activity.host().viewModel().viewerDetails.value is NetworkResponse.Success }
    return activity
}

fun MainActivity.host() = supportFragmentManager.findFragmentById(R.id.streaming_fragment_view) as TALVATIXFragment

fun MainActivity.stream() =
    host().childFragmentManager.fragments.first { it is StreamFragment } as StreamFragment

fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

fun TALVATIXFragment.viewModel() = ViewModelProvider(this)[TALVATIXViewModel::class.java]

/** Lets time pass on the main looper's clock, a second at a time, until condition holds. */
fun passTime(limit: Duration, condition: () -> Boolean) {
    var passed = Duration.ZERO
    while (!condition()) {
        check(passed < limit) { "condition not met in $limit" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        passed += Duration.ofSeconds(1)
        Thread.sleep(20)
    }
}
