/*
 * Runs the login screen: a username and password are exchanged for an access token, and that token
 * is handed to a streaming fragment placed in streaming_fragment_view. When Remember Me is
 * checked, the user picks a 4-digit PIN that is stored with the token in KeyValueStorageService
 * and may turn on biometrics. Later launches unlock the stored token with the PIN or biometrics
 * instead of calling the server. lastPlatformToken holds the token in use, survives recreation
 * through the saved-instance bundle, and is sent to sign-out when the fragment posts its exit
 * result. Flags in that result decide whether the stored PIN is wiped or the PIN prompt is shown
 * again.
 */
package com.talvatix.viewer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.core.content.ContextCompat
import androidx.fragment.app.commit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.talvatix.streaming.GetCurrentConfigCommand
import com.talvatix.streaming.IApiService
import com.talvatix.streaming.TALVATIXFragment
import com.talvatix.streaming.RegisterTokenCommand
import com.talvatix.streaming.RegisterTokenResponse
import com.talvatix.streaming.ServiceBuilder
import com.talvatix.streaming.TokenResponse
import com.talvatix.streaming.ValidationError
import java.util.concurrent.Executor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(R.layout.activity_main) {
    /**
     * Read from a JVM system property with a fallback; the API base for ServiceBuilder, the three
     * web-view pages and the stream fragment all share this one origin.
     */
    private val platformBaseUrl: String =
        System.getProperty("platform.base.url", "https://admin.streamhost.example")
    private val watchMeGrowAppPlayStoreUrl: String = "https://play.google.com/store/apps/details?id=com.watchmegrow"

    /**
     * Built once when the activity is constructed; each request method calls buildService on it to
     * get an IApiService.
     */
    private val serviceBuilder = ServiceBuilder(platformBaseUrl)

    private var usernameField: EditText? = null
    private var passwordField: EditText? = null
    /**
     * Its enabled state doubles as the in-flight login guard checked at the start of login.
     */
    var loginButton: Button? = null
    private var rememberMeSwitch: MaterialSwitch? = null
    private var registerFamilyButton: Button? = null
    private var forgotPasswordButton: Button? = null
    private var forgotUsernameButton: Button? = null

    private lateinit var biometricPromptInfo: PromptInfo
    private lateinit var biometricManager: BiometricManager
    private lateinit var executor: Executor

    /**
     * Token of the session being shown; set after a password login or a PIN or biometric unlock,
     * and sent with the sign-out request.
     */
    private var lastPlatformToken: String? = null

    companion object {
        const val LAST_PLATFORM_TOKEN = "last_platform_token"
    }

    /**
     * The pair that must both be non-blank before login is allowed; validateInput and the text
     * listeners go over this array.
     */
    private fun getFields(): Array<EditText?> {
        return arrayOf(usernameField, passwordField)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the token after recreation so a later exit event can still sign out the live
        // session; null on a fresh start.
        lastPlatformToken = savedInstanceState?.getString(LAST_PLATFORM_TOKEN)

        // requestPermissionLauncher is a property initialized while the activity is constructed,
        // so it is already registered when this runs.
        askNotificationPermission()
        // Runs on every creation; creating a channel whose id already exists updates it instead of
        // adding a second one.
        createNotificationChannel()

        FirebaseApp.initializeApp(this)

        // Must run before the PIN lookup further down, since tryToPromptForExistingPin and the PIN
        // dialogs read and write through KeyValueStorageService.
        KeyValueStorageService.init(applicationContext)

        // Weak or strong biometrics are allowed here, the same set canAuthenticateWithBiometrics
        // checks; because a negative button is set, device credentials are not offered, so
        // pressing Use PIN arrives as ERROR_NEGATIVE_BUTTON.
        biometricPromptInfo = PromptInfo.Builder()
            .setTitle("Biometric Access to TALVATIX")
            .setNegativeButtonText("Use PIN")
            .setAllowedAuthenticators(BIOMETRIC_WEAK or BIOMETRIC_STRONG)
            .build()

        biometricManager = BiometricManager.from(this)
        // Main-thread executor, so biometric callbacks can show dialogs and commit fragments
        // directly.
        executor = ContextCompat.getMainExecutor(this)

        usernameField = findViewById(R.id.username_field)
        passwordField = findViewById(R.id.password_field)
        loginButton = findViewById(R.id.login_button)
        rememberMeSwitch = findViewById(R.id.remember_me_switch)
        registerFamilyButton = findViewById(R.id.register_family_button)
        forgotPasswordButton = findViewById(R.id.forgot_password_button)
        forgotUsernameButton = findViewById(R.id.forgot_username_button)

        for (field in getFields()) {
            if (field != null) {
                // Each text change in either field re-runs validateInput over both, so the button
                // is enabled only while neither is blank.
                field.setOnTextChangedListener { _, _, _, _ -> loginButton?.isEnabled = validateInput() }
            }
        }

        // Returning true consumes every editor action, not just Done; Done goes through
        // performClick so it meets the same validation and in-flight guard as a tap.
        passwordField?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginButton?.performClick()
            }
            true
        }

        loginButton!!.setOnClickListener {
            if (validateInput()) {
                // Moves focus from the text fields onto the button before the request starts.
                it.requestFocus()
                login(usernameField!!.text.toString(), passwordField!!.text.toString())
            }
        }

        registerFamilyButton!!.setOnClickListener {
            // Each help button opens a web-view dialog for a path under platformBaseUrl, with its
            // own fragment tag.
            val dialog = WebViewFragment.newInstance(platformBaseUrl + "/register/family", "Register Family")
            dialog.show(supportFragmentManager, "register_family_web_view")
        }

        forgotPasswordButton!!.setOnClickListener {
            val dialog = WebViewFragment.newInstance(
                platformBaseUrl + "/forgot-password",
                "Forgot Password"
            )
            dialog.show(supportFragmentManager, "forgot_password_web_view")
        }

        forgotUsernameButton!!.setOnClickListener {
            val dialog = WebViewFragment.newInstance(
                platformBaseUrl + "/forgot-username",
                "Forgot Username"
            )
            dialog.show(supportFragmentManager, "forgot_username_web_view")
        }

        // On first load, prompt for a stored PIN unless the stream fragment is already shown.
        if (supportFragmentManager.findFragmentById(R.id.streaming_fragment_view) == null) {
            // After recreation the fragment manager restores the stream fragment by itself, so
            // prompting here would ask for the PIN over a running session.
            tryToPromptForExistingPin()
        }

        // Registered on every onCreate with this activity as lifecycle owner, so the listener is
        // attached again after recreation and a result set while stopped is delivered once
        // started.
        listenForExitEvents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore at the top of onCreate.
        outState.putString(LAST_PLATFORM_TOKEN, lastPlatformToken)
    }

    private fun validateInput(): Boolean {
        // Maps each field to whether it is null, empty or whitespace; a null view counts as blank.
        // For example, username "ann" with password " " gives [false, true], so the result is
        // false.
        val isEmptyResults = getFields().map { el -> el?.text.isNullOrBlank() }
        return !isEmptyResults.contains(true)
    }

    private fun login(username: String, password: String) {
        // prevent multiple login requests from being made
        if (loginButton == null || !loginButton!!.isEnabled) {
            return
        }

        // Disabling before the request makes a second tap or Done press return at the guard above;
        // each of the three callbacks below turns the button back on.
        loginButton!!.isEnabled = false

        getToken(
            GetCurrentConfigCommand(
                username,
                password
            ),
            {
                Snackbar.make(loginButton!!, "Login failed", Snackbar.LENGTH_SHORT).show()
                loginButton?.isEnabled = true
            },

            { _: Number, ve: Array<ValidationError>? ->
                val migrationStatus =
                    ve?.find { m -> m.propertyName == "MigrationStatus" }?.errorMessage

                if (migrationStatus == "MigrationInProgress") {
                    showWatchMeGrowMigrationModal(false, ve!![0].errorMessage)

                } else if (migrationStatus == "Migrated") {
                    // Only the Migrated case shows the button that opens the store listing; the
                    // in-progress case hides it.
                    showWatchMeGrowMigrationModal(true, ve!![0].errorMessage)
                } else {
                    // A null array, as when the error body could not be parsed, falls back to the
                    // generic message.
                    val errorMsg = (ve?.get(0))?.errorMessage ?: "Login failed"
                    Snackbar.make(loginButton!!, errorMsg, Snackbar.LENGTH_SHORT).show()
                }

                loginButton?.isEnabled = true
            },

            { token: TokenResponse ->
                loginButton?.isEnabled = true

                val platformToken = token.accessToken
                // Registration runs alongside the rest of the flow; its outcome is not waited for
                // and does not affect the stream.
                logFcmToken(platformToken)

                // The fragment is added only when the PIN flow finishes, or at once without
                // Remember Me, and is flagged as a first-time login.
                tryToPromptForNewPin(platformToken) {
                    addStreamFragment(platformToken, true)
                }

                // Set right after the PIN dialog opens rather than inside its continuation, since
                // the dialog does not block; exit events see this token.
                lastPlatformToken = platformToken
            }
        )
    }

    private fun logFcmToken(platformToken: String) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("_", Context.MODE_PRIVATE)
        // Reads the push token cached under key fb in the private preferences file named _; when
        // none is stored, a fixed default string is sent instead.
        val fbToken = sharedPreference.getString("fb", "empty")

        val service = serviceBuilder.buildService(IApiService::class.java)
        val resultCall = service.registerFcmToken(
            "Bearer $platformToken",
            RegisterTokenCommand(fbToken.toString())
        )

        // Both callbacks are empty, so the result of the registration is discarded and nothing is
        // retried.
        resultCall.enqueue(object : Callback<RegisterTokenResponse> {
            override fun onResponse(
                call: Call<RegisterTokenResponse>,
                response: Response<RegisterTokenResponse>
            ) {
            }

            override fun onFailure(call: Call<RegisterTokenResponse>, t: Throwable) {
            }
        })
    }

    /**
     * replace drops whatever fragment is in the container, so a second call swaps sessions instead
     * of stacking; no back-stack entry is added.
     */
    fun addStreamFragment(platformToken: String, firstTimeLogin: Boolean = false) {
        val streamFragment =
            TALVATIXFragment.newInstance(platformBaseUrl, platformToken, firstTimeLogin)

        supportFragmentManager.commit {
            setReorderingAllowed(true)
            replace(
                R.id.streaming_fragment_view,
                streamFragment
            )
        }
    }

    private fun listenForExitEvents() {
        // The stream fragment reports exit through a fragment result keyed EXIT_EVENT; the local
        // cleanup waits until the sign-out call returns.
        supportFragmentManager.setFragmentResultListener(TALVATIXFragment.EXIT_EVENT, this) { _, bundle ->
            signOut(
                lastPlatformToken
            ) { _ ->
                Snackbar.make(loginButton!!, "Logged out successfully", Snackbar.LENGTH_SHORT)
                    .show()

                val fragment = supportFragmentManager.findFragmentById(R.id.streaming_fragment_view)
                if (fragment != null) {
                    supportFragmentManager.commit {
                        setReorderingAllowed(true)
                        remove(fragment)
                    }
                }

                // Flags are checked in order and the first true one wins: manual logout wipes the
                // PIN with a message, a bad token or ongoing migration wipes it silently, and an
                // exit with no flag set keeps the PIN and reopens the PIN or biometric prompt.
                if (bundle.getBoolean(TALVATIXFragment.USER_MANUALLY_LOGGED_OUT)) {
                    removePin("You have manually logged out, so your PIN has been removed.")
                } else if (bundle.getBoolean(TALVATIXFragment.BAD_AUTH_TOKEN)) {
                    removePin()
                } else if (bundle.getBoolean(TALVATIXFragment.MIGRATION_ONGOING)) {
                    removePin()
                } else {
                    tryToPromptForExistingPin()
                }
            }
        }
    }

    private fun tryToPromptForNewPin(platformToken: String, then: () -> Unit) {
        // Only prompt for new PIN if the user checked "Remember Me".
        if (rememberMeSwitch?.isChecked == true) {
            promptForNewPin(platformToken, then)
        } else {
            then()
        }
    }

    /**
     * then runs on Cancel, after the biometrics question is dismissed, or directly when biometrics
     * are unavailable; an invalid PIN opens a new dialog and passes then along instead.
     */
    private fun promptForNewPin(platformToken: String, then: () -> Unit) {
        val alertDialog = MaterialAlertDialogBuilder(this)
            .setTitle("Enter a 4-digit PIN")
            .setMessage("You will be able to use this PIN to quickly log in in the future.\nIf you do not wish to set a PIN, cancel and uncheck \"Remember Me\".")
            .setView(R.layout.pin_input_dialog)
            .setNegativeButton("Cancel") { _, _ ->
                then()
            }
            .setCancelable(false)
            .create()

        // Set on the created dialog rather than the builder because the handler needs alertDialog
        // to find the PIN field in its inflated view.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Submit") { _, _ ->
            val pin = alertDialog.findViewById<EditText>(R.id.pin_input_field)!!.text.toString()
            // Exactly four ASCII digits: 0420 passes, while 420, 04200 and 12a4 fail.
            if (pin.matches("""^[0-9]{4}$""".toRegex(RegexOption.MULTILINE))) {
                // It's a valid PIN, so save it
                KeyValueStorageService.setString("pin", pin)
                // The token is stored next to the PIN; a later unlock only compares the PIN on the
                // device and reuses this token without contacting the server.
                KeyValueStorageService.setString("api_key", platformToken)
                Snackbar.make(loginButton!!, "PIN set.", Snackbar.LENGTH_SHORT).show()

                // now prompt them to enable biometrics
                // if device supports biometrics
                if (canAuthenticateWithBiometrics()) {
                    // prompt to enable biometrics
                    val biometricDlg = MaterialAlertDialogBuilder(this)
                    biometricDlg.setTitle("Enable Biometrics?")
                        .setMessage("You can skip having to enter your PIN by using biometrics.")
                        .setPositiveButton("Enable") { _, _ ->
                            KeyValueStorageService.setBoolean("biometrics_enabled", true)
                        }
                        .setNegativeButton("No Thanks") { _, _ ->
                            KeyValueStorageService.setBoolean("biometrics_enabled", false)
                        }
                        .setCancelable(false)
                        .setOnDismissListener {
                            // Dismiss fires after either button, so then runs whichever choice is
                            // made.
                            then()
                        }.show()

                } else {
                    then()
                }
            } else {
                // Invalid PIN, try again
                Toast.makeText(this, "Not a valid PIN", Toast.LENGTH_SHORT).show()
                // The button has already closed the dialog, so a fresh one is shown with the same
                // token and continuation.
                promptForNewPin(platformToken, then)
            }
        }

        alertDialog.show()
    }

    /**
     * Does nothing when no PIN is stored, leaving the login form in place; biometrics are tried
     * first only when enabled and currently available, otherwise the PIN dialog opens without its
     * biometrics button.
     */
    fun tryToPromptForExistingPin() {
        val pin = KeyValueStorageService.getString("pin")
        if (pin != null) {
            if (KeyValueStorageService.getBoolean("biometrics_enabled")) {
                if (canAuthenticateWithBiometrics()) {
                    promptForBiometrics(pin)
                } else {
                    Toast.makeText(this, "Could not use biometrics", Toast.LENGTH_SHORT).show()
                    promptForExistingPin(pin, allowBiometrics = false)
                }
            } else {
                promptForExistingPin(pin, allowBiometrics = false)
            }
        }
    }

    /**
     * A new BiometricPrompt is built on each call with this activity as host; the stored PIN is
     * passed so the fallbacks can open the PIN dialog.
     */
    private fun promptForBiometrics(pin: String) {
        val biometricPromptAuthentication = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // The user cancelled the prompt or pressed its "Use PIN" button.
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                ) {
                    // Uses the default allowBiometrics, so the PIN dialog may offer Use Biometrics
                    // again.
                    promptForExistingPin(pin)
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Couldn't authenticate with biometrics",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    // Any other error code opens the PIN dialog without the biometrics button, so
                    // the user is not sent back to a prompt that just failed.
                    promptForExistingPin(pin, allowBiometrics = false)
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                addStreamFragmentWithStoredToken()
            }

            // A single rejected attempt leaves the system prompt open for another try, so nothing
            // is done here.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        }
        val biometricPrompt = BiometricPrompt(this, executor, biometricPromptAuthentication)
        biometricPrompt.authenticate(biometricPromptInfo)
    }

    private fun canAuthenticateWithBiometrics(): Boolean {
        // Only BIOMETRIC_SUCCESS counts; no hardware, nothing enrolled or any other status gives
        // false.
        return when (biometricManager.canAuthenticate(BIOMETRIC_WEAK or BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }

    fun promptForExistingPin(pin: String, allowBiometrics: Boolean = true) {
        // Not cancelable, so the dialog closes only through Forgot PIN, Use Biometrics or the
        // typed PIN; Forgot PIN wipes the PIN, token and biometrics flag.
        var builder = MaterialAlertDialogBuilder(this)
            .setTitle("Enter PIN")
            .setCancelable(false)
            .setNegativeButton("Forgot PIN") { _, _ ->
                removePin("Your PIN has been removed, please log in normally.")
            }
            .setView(R.layout.pin_input_dialog)

        if (allowBiometrics &&
            KeyValueStorageService.getBoolean("biometrics_enabled") &&
            canAuthenticateWithBiometrics()
        ) {
            builder = builder.setNeutralButton("Use Biometrics") { _, _ ->
                promptForBiometrics(pin)
            }
        }

        val alertDialog = builder.create()
        // Shown before the lookup below because the custom view is only inflated once the dialog
        // is shown.
        alertDialog.show()

        val pinField = alertDialog.findViewById<EditText>(R.id.pin_input_field)!!
        // The whole text is compared with the stored PIN on every change. With 1234 stored, typing
        // 1, 12, 123 does nothing; 1234 unlocks; 1243 reaches four characters, closes the dialog,
        // shows the error and reopens a fresh one with the same allowBiometrics.
        pinField.setOnTextChangedListener { s, _, _, _ ->
            if (s.contentEquals(pin)) {
                alertDialog.dismiss()
                addStreamFragmentWithStoredToken()
            } else if (s?.length == 4) {
                // only check pin if the length is four (otherwise just more numbers are still entered in)
                alertDialog.dismiss()
                Toast.makeText(this, "Incorrect PIN.", Toast.LENGTH_SHORT).show()
                promptForExistingPin(pin, allowBiometrics)
            }
        }
    }


    /**
     * The three keys are removed together and only when a PIN exists, so a call with no PIN stored
     * shows no message either; OK only closes the message dialog.
     */
    fun removePin(message: String? = null) {
        // only do this if a PIN is stored
        if (KeyValueStorageService.getString("pin") != null) {
            KeyValueStorageService.delete("pin")
            KeyValueStorageService.delete("api_key")
            KeyValueStorageService.delete("biometrics_enabled")

            if (message != null) {
                MaterialAlertDialogBuilder(this)
                    .setMessage(message)
                    .setNeutralButton("OK") { _, _ ->
                    }
                    .show()
            }
        }
    }

    /**
     * Shared unlock path for a correct PIN and for biometric success.
     */
    fun addStreamFragmentWithStoredToken() {
        val token = KeyValueStorageService.getString("api_key")

        if (token == null) {
            removePin(
                "Could not find auth token. Your PIN has been removed, please log in normally."
            )
        } else {
            addStreamFragment(token, false)
        }

        // Assigned even when null, so a missing token also clears lastPlatformToken.
        lastPlatformToken = token
    }

    /**
     * Password-grant request with a fixed client id and grant type; exactly one of the three
     * callbacks runs per request, on the main thread through Retrofit's Android callback executor.
     */
    private fun getToken(
        request: GetCurrentConfigCommand,
        onFailure: (Throwable?) -> Unit,
        onError: (Number, Array<ValidationError>?) -> Unit,
        onResult: (TokenResponse) -> Unit
    ) {
        val service = serviceBuilder.buildService(IApiService::class.java)
        val resultCall =
            service.getToken("mobile-app", "password", request.username, request.password)

        resultCall.enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                if (response.isSuccessful) {
                    val result = response.body()

                    if (result != null) {
                        onResult(result)
                    } else {
                        // A successful status with no body counts as a failure, not as a
                        // validation error.
                        onFailure(null)
                    }
                } else {
                    val gson = Gson()
                    var ves: Array<ValidationError>? = null

                    // The error body is read once and parsed as a JSON array of ValidationError;
                    // any read or parse exception, or a body that is a JSON object, leaves ves
                    // null.
                    try {
                        ves = gson.fromJson(
                            response.errorBody()?.string(),
                            Array<ValidationError>::class.java
                        )
                    } catch (_: Exception) {
                    }

                    // The status code is passed along, but login does not use it.
                    onError(response.code(), ves)
                }
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                onFailure(t)
            }
        })
    }

    /**
     * onResult runs for any HTTP response, including error codes, and on a transport failure, so
     * the app signs out locally either way.
     */
    private fun signOut(token: String?, onResult: (Any) -> Unit) {
        serviceBuilder.buildService(IApiService::class.java).signOut("Bearer $token")
            .enqueue(object : Callback<Unit> {
                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    onResult(t)
                }

                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    // The value passed is true on a response and the Throwable on failure; the
                    // only caller ignores it.
                    onResult(true)
                }
            })
    }

    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // FCM SDK (and your app) can post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // No rationale is shown and the permission is not requested.
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun createNotificationChannel() {
        // Notifications posted to this channel id take the name, description and importance set
        // here; default importance makes sound but does not pop up.
        val channelId = "1"
        val channelName = "fcm.notification"
        val channelDescription = "Firebase Notifications"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, channelName, importance).apply {
            description = channelDescription
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
    /**
     * A property initializer, so it is registered while the activity is constructed, before it
     * starts, as registerForActivityResult requires.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _: Boolean ->
        // The result of the permission request is not used.
    }


    private fun showWatchMeGrowMigrationModal(
        showGetWatchMeGrowAppButton: Boolean,
        migrationCustomMessage: String?
    ) {
        val builder = MaterialAlertDialogBuilder(this)
        // Shown through the builder so the custom layout is inflated at once and the views can be
        // looked up right after; the !! calls below assume the layout has all four.
        val alertDialog = builder
            .setView(R.layout.watchmegrow_migration_dialog)
            .show()

        val migrationDialogText = alertDialog.findViewById<TextView>(R.id.watchmegrow_migration_text)
        val getWatchMeGrowAppButton = alertDialog.findViewById<Button>(R.id.get_watchmegrow_app_button)
        val openEmailAppButton = alertDialog.findViewById<Button>(R.id.open_email_app_button)
        val dismissWatchMeGrowModalButton = alertDialog.findViewById<Button>(R.id.dismiss_watchmegrow_modal_button)

        migrationDialogText!!.text = migrationCustomMessage

        if (showGetWatchMeGrowAppButton) {
            getWatchMeGrowAppButton!!.setOnClickListener {
                val appUri = Uri.parse(watchMeGrowAppPlayStoreUrl)
                // Aiming at the Play Store package opens the listing in that app; the catch falls
                // back to any handler of the https URL, such as a browser.
                val googlePlayIntent = Intent(Intent.ACTION_VIEW, appUri).apply {
                    setPackage("com.android.vending")
                }

                try {
                    // either open app, play store app, or play store website
                    startActivity(googlePlayIntent)
                } catch (e: ActivityNotFoundException) {
                    // should never get here if a device has a Play Store
                    startActivity(Intent(Intent.ACTION_VIEW, appUri))
                }
            }
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            getWatchMeGrowAppButton!!.visibility = View.GONE
        }

        openEmailAppButton!!.setOnClickListener {
            // ACTION_MAIN with CATEGORY_APP_EMAIL opens the default email app's main screen
            // instead of composing a message; NEW_TASK starts it in its own task.
            val emailIntent = Intent(Intent.ACTION_MAIN)
            emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL)
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                Snackbar.make(
                    openEmailAppButton,
                    "Couldn't find an email app on your device.",
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        // The dialog stays cancelable, so Back or a tap outside also closes it.
        dismissWatchMeGrowModalButton!!.setOnClickListener {
            alertDialog.dismiss()
        }
    }
}
