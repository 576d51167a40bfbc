/*
 * Robolectric tests drive the sign-in activity end to end against the server run by the StandIn
 * rule. They cover the login form, server and transport errors, migration dialogs, remembered
 * PINs, biometric unlock, the registration and recovery web pages, notification setup, and the
 * exit events that return from the stream. Each test starts the app through the com.talvatix
 * helpers and polls outcomes with waitUntil rather than asserting them at once. State that must
 * outlive one activity lives in KeyValueStorageService under pin, api_key and biometrics_enabled:
 * several tests store it in one startApp and check it in a second.
 */
package com.talvatix.viewer

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.talvatix.StandIn
import com.talvatix.click
import com.talvatix.enterPin
import com.talvatix.latestDialog
import com.talvatix.logIn
import com.talvatix.shows
import com.talvatix.signInRemembered
import com.talvatix.startApp
import com.talvatix.streamShown
import com.talvatix.tap
import com.talvatix.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    /**
     * The get target puts the annotation on the property getter, which is where JUnit looks for a
     * Rule in Kotlin; tests read standIn.url, standIn.requests and call standIn.stop().
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * The dialog must be showing and must hold the PIN field, so a biometrics offer or a message
     * dialog on top does not count as the PIN prompt.
     */
    private fun pinDialogShown() = latestDialog().isShowing &&
        latestDialog().findViewById<View>(R.id.pin_input_field) != null

    /**
     * Takes the Robolectric shadow of the application's BiometricManager, so tests can set what
     * its capability checks report.
     */
    private fun biometrics() = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
    )

    /** Robolectric's device offers biometrics unless told otherwise. */
    @Before
    fun deviceHasNoBiometrics() = biometrics().setCanAuthenticate(false)

    /**
     * Tests that call this before startApp get the Enable Biometrics? offer after saving a PIN,
     * and a biometric prompt on the next start.
     */
    private fun deviceHasBiometrics() = biometrics().apply {
        setCanAuthenticate(true)
        setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    @Test
    fun loginButtonIsEnabledOnlyWhileBothFieldsHoldText() {
        val activity = startApp()
        val login = activity.findViewById<Button>(R.id.login_button)
        val username = activity.findViewById<EditText>(R.id.username_field)
        val password = activity.findViewById<EditText>(R.id.password_field)

        assertFalse(login.isEnabled)
        username.setText("parent")
        assertFalse(login.isEnabled)
        // A password of three spaces keeps the button disabled, so whitespace-only text counts as
        // empty.
        password.setText("   ")
        assertFalse(login.isEnabled)
        password.setText("secret")
        assertTrue(login.isEnabled)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndDoneWithTheRightOneOpensTheStream() {
        val activity = startApp()
        activity.logIn("parent", "wrong")
        waitUntil { activity.shows("The username or password is incorrect.") }
        assertFalse(activity.streamShown())

        // Submitting with the keyboard's Done action, without the button, is enough to sign in.
        activity.findViewById<EditText>(R.id.password_field).apply {
            setText("sunshine")
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        waitUntil { activity.streamShown() }
    }

    @Test
    fun transportFailureAndAnUnreadableErrorBodyBothSayLoginFailed() {
        // The property is set before startApp, so the base URL is read when the app starts; it
        // stays set for the rest of this test.
        System.setProperty("platform.base.url", "http://127.0.0.1:1")
        val unreachable = startApp()
        unreachable.logIn("parent", "sunshine")
        waitUntil { unreachable.shows("Login failed") }
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(unreachable.findViewById<Button>(R.id.login_button).isEnabled)

        // The stand-in answers an unknown path with an empty 404.
        System.setProperty("platform.base.url", standIn.url + "/elsewhere/")
        // A second start is needed for the new base URL to take effect.
        val wrongPath = startApp()
        wrongPath.logIn("parent", "sunshine")
        waitUntil { wrongPath.shows("Login failed") }
    }

    @Test
    fun migrationInProgressShowsItsMessageWithoutTheStoreButton() {
        val activity = startApp()
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // which leads to the no-email-app message checked below.
        shadowOf(activity.application).checkActivities(true)
        activity.logIn("moving", "boxes")
        waitUntil { latestDialog().findViewById<View>(R.id.watchmegrow_migration_text) != null }
        val dialog = latestDialog()

        assertEquals(
            "Your centre is moving to WatchMeGrow. Please check your email for details.",
            dialog.findViewById<TextView>(R.id.watchmegrow_migration_text).text.toString()
        )
        // The migration-in-progress dialog keeps the store button out of view; the migrated
        // account in the next test shows it.
        assertFalse(dialog.findViewById<View>(R.id.get_watchmegrow_app_button).isShown)
        dialog.findViewById<View>(R.id.open_email_app_button).performClick()
        waitUntil { dialog.shows("Couldn't find an email app on your device.") }
        dialog.findViewById<View>(R.id.dismiss_watchmegrow_modal_button).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun migratedAccountOffersTheStoreListing() {
        val activity = startApp()
        activity.logIn("moved", "boxes")
        waitUntil { latestDialog().findViewById<View>(R.id.get_watchmegrow_app_button)?.isShown == true }

        latestDialog().findViewById<View>(R.id.get_watchmegrow_app_button).performClick()
        // The button's intent is captured instead of launched, so its action, package and data can
        // be compared.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.watchmegrow", intent.dataString)
    }

    @Test
    fun rememberMeAcceptsOnlyFourDigitsThenStoresPinAndTokenAndOffersBiometrics() {
        deviceHasBiometrics()
        val activity = startApp()
        // Three entries are rejected here: 123, then 12345, then 12a4. Each pass checks the toast
        // left by the previous entry; the toast for 12a4 is not checked.
        activity.signInRemembered("123")
        for (invalid in listOf("12345", "12a4")) {
            assertEquals("Not a valid PIN", ShadowToast.getTextOfLatestToast())
            enterPin(invalid)
            (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        }
        // The leading zero survives, since the PIN is stored and compared as the string 0123.
        enterPin("0123")
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        // A valid PIN alone does not open the stream while the biometrics offer is pending.
        assertFalse(activity.streamShown())

        assertTrue(latestDialog().shows("Enable Biometrics?"))
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        waitUntil { activity.streamShown() }
        assertEquals("0123", KeyValueStorageService.getString("pin"))
        assertNotNull(KeyValueStorageService.getString("api_key"))
        assertTrue(KeyValueStorageService.getBoolean("biometrics_enabled"))
    }

    @Test
    fun cancellingTheNewPinSkipsIt() {
        val activity = startApp()
        // An empty PIN followed by the negative button skips storing a PIN, yet sign-in still
        // proceeds.
        activity.signInRemembered("")
        enterPin("")
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_NEGATIVE)
        waitUntil { activity.streamShown() }
        assertNull(KeyValueStorageService.getString("pin"))
    }

    @Test
    fun storedPinSignsInOnTheNextStartAndFourWrongDigitsAskAgain() {
        startApp().signInRemembered("4321")
        waitUntil { KeyValueStorageService.getString("api_key") != null }

        val next = startApp()
        // Biometrics are off from the Before step, so the second start goes straight to the PIN
        // dialog.
        assertTrue(pinDialogShown())
        // 9999 has the valid four-digit shape but is wrong, so it yields the Incorrect PIN. toast
        // and a fresh PIN dialog instead of a format error.
        enterPin("9999")
        waitUntil { pinDialogShown() }
        assertEquals("Incorrect PIN.", ShadowToast.getTextOfLatestToast())
        enterPin("4321")
        waitUntil { next.streamShown() }
        // The stored token is accepted by the platform.
        waitUntil { next.shows("0 / 3") }
    }

    @Test
    fun forgotPinRemovesPinAndTokenAndSaysSo() {
        startApp().signInRemembered("4321")
        waitUntil { KeyValueStorageService.getString("pin") != null }

        startApp()
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(latestDialog().shows("Your PIN has been removed, please log in normally."))
        assertNull(KeyValueStorageService.getString("pin"))
        assertNull(KeyValueStorageService.getString("api_key"))
    }

    /**
     * Accepts the biometrics offer so that biometrics_enabled is true and the next startApp opens
     * a biometric prompt.
     */
    private fun storePinWithBiometrics() {
        deviceHasBiometrics()
        startApp().signInRemembered("4321")
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        waitUntil { KeyValueStorageService.getBoolean("biometrics_enabled") }
    }

    @Test
    fun biometricCancelFallsBackToThePinDialogAndSuccessSignsIn() {
        storePinWithBiometrics()
        val next = startApp()
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }

        // After the Cancelled error the PIN dialog keeps a neutral button that reopens the
        // biometric prompt, and success there signs in.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled")
        waitUntil { pinDialogShown() }
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_NEUTRAL)
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { next.streamShown() }
    }

    @Test
    fun otherBiometricErrorsFallBackWithoutTheBiometricsButton() {
        storePinWithBiometrics()
        startApp()
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Locked out")
        waitUntil { pinDialogShown() }
        // For the Locked out error the fallback PIN dialog hides the neutral button, so biometrics
        // cannot be retried from it.
        assertFalse((latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).isShown)
    }

    @Test
    fun registerAndForgotButtonsOpenThePlatformsPagesUnderTheirTitles() {
        val activity = startApp()
        // Each button id maps to the page path expected under standIn.url and the toolbar title
        // expected above it.
        val pages = mapOf(
            R.id.register_family_button to ("/register/family" to "Register Family"),
            R.id.forgot_password_button to ("/forgot-password" to "Forgot Password"),
            R.id.forgot_username_button to ("/forgot-username" to "Forgot Username"),
        )
        for ((button, page) in pages) {
            activity.findViewById<View>(button).performClick()
            waitUntil { activity.supportFragmentManager.fragments.lastOrNull() is WebViewFragment }
            val dialog = activity.supportFragmentManager.fragments.last() as DialogFragment
            val view = dialog.requireView()
            assertEquals(page.second, view.findViewById<MaterialToolbar>(R.id.web_view_toolbar).title)
            assertEquals(
                standIn.url + page.first,
                shadowOf(view.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            )
            // Dismissing the page before the next button is clicked means each page is opened from
            // the sign-in screen.
            dialog.dismiss()
        }
    }

    @Test
    fun startAsksForNotificationsAndTheMessagingTokenReachesThePlatformAfterSignIn() {
        val activity = startApp()
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // The notification channel with id 1 exists as soon as the app starts, before any sign-in.
        assertEquals("fcm.notification", notifications.getNotificationChannel("1").name)
        assertTrue(
            shadowOf(activity).lastRequestedPermission.requestedPermissions
                .contains(Manifest.permission.POST_NOTIFICATIONS)
        )

        // The token is delivered to MessagingService before logIn; the wait below looks for a
        // register request whose body carries it.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("push-token-1")
        activity.logIn("parent", "sunshine")
        waitUntil { standIn.requests.any { it.contains("notifications/register {\"token\":\"push-token-1\"}") } }
    }

    @Test
    fun manualLogoutSignsOutRemovesTheStreamAndThePinWithAMessage() {
        val activity = startApp()
        activity.signInRemembered("4321")
        waitUntil { activity.streamShown() }
        // The stream screen covers the sign-in form: a tap on it reaches none of the form's controls.
        val rememberMe = activity.findViewById<CompoundButton>(R.id.remember_me_switch)
        activity.tap(rememberMe)
        assertTrue(rememberMe.isChecked)

        // The result carries both flags; the manual-logout flag decides the message and the PIN
        // removal checked below.
        activity.supportFragmentManager.setFragmentResult(
            "exit_event", bundleOf("user_manually_logged_out" to true, "bad_auth_token" to true)
        )
        waitUntil { activity.shows("Logged out successfully") }
        assertFalse(activity.streamShown())
        // Logging out calls the platform's sign-out endpoint.
        assertTrue(standIn.requests.any { it.startsWith("GET /api/Mobile/account/sign-out") })
        assertTrue(latestDialog().shows("You have manually logged out, so your PIN has been removed."))
        assertNull(KeyValueStorageService.getString("pin"))
        // With the stream gone, the same tap now reaches the switch and turns it off.
        activity.tap(rememberMe)
        assertFalse(rememberMe.isChecked)
    }

    @Test
    fun manualLogoutWithTheServerUnreachableStillSignsOutAndRemovesThePin() {
        val activity = startApp()
        activity.signInRemembered("4321")
        waitUntil { activity.streamShown() }
        // Stopping the server makes the sign-out call fail; the local sign-out and PIN removal
        // still happen.
        standIn.stop()
        activity.supportFragmentManager.setFragmentResult("exit_event", bundleOf("user_manually_logged_out" to true))
        waitUntil { activity.shows("Logged out successfully") }
        assertFalse(activity.streamShown())
        assertNull(KeyValueStorageService.getString("pin"))
    }

    @Test
    fun badTokenOrMigrationRemovesThePinSilentlyAndOtherExitsAskForItAgain() {
        val activity = startApp()
        activity.signInRemembered("4321")
        waitUntil { activity.streamShown() }

        // An exit result with no flags keeps the PIN and asks for it again.
        activity.supportFragmentManager.setFragmentResult("exit_event", bundleOf())
        waitUntil { pinDialogShown() }
        val pinDialog = latestDialog()
        // Dismissing this dialog keeps it as the latest one, so any new dialog would be a
        // different object.
        pinDialog.dismiss()

        // Bad token and migration remove the PIN with no dialog: the identity check below still
        // finds the dismissed PIN dialog as the latest.
        activity.supportFragmentManager.setFragmentResult(
            "exit_event", bundleOf("bad_auth_token" to true, "migration_ongoing" to true)
        )
        waitUntil { KeyValueStorageService.getString("pin") == null }
        assertTrue(latestDialog() === pinDialog)

        // With no PIN stored, removing it does nothing and says nothing.
        activity.removePin("unseen")
        assertTrue(latestDialog() === pinDialog)
    }
}
