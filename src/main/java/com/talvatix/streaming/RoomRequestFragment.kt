/*
 * Presents a full-screen dialog where the user picks a child and a class from dropdowns and
 * submits a room request for that pair. When the view is created, it reads the token and base URL
 * from the parent fragment's view model, builds an ApiService, and calls getOptions. getOptions
 * fetches both option lists concurrently and passes them to updateOptions. updateOptions fills the
 * label-to-id maps that validateInput and the submit handler share, so the button stays disabled
 * until both fields hold a label found in those maps. Submission outcomes go through onFailure,
 * onError or onSuccess, and success leaves the screen once its dialog is dismissed.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.talvatix.streaming.ApiService.RoomRequestOptions
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * [DialogFragment] that allows the user to submit a room request using the [ApiService].
 */
class RoomRequestFragment : DialogFragment() {
    /**
     * The view model is scoped to the parent fragment, so this dialog reads the token and base URL
     * that the parent already holds rather than those of a fresh instance.
     */
    private val viewModel: TALVATIXViewModel by viewModels(ownerProducer = { requireParentFragment() })

    private var platformBaseUrl: String? = null
    private var platformToken: String? = null
    private var apiService: ApiService? = null

    private var selectChildLayout: TextInputLayout? = null
    /**
     * Maps option labels to ids. Both maps stay null until updateOptions runs, and while they are
     * null validateInput returns false.
     */
    private var classOptionMap: Map<String, Int>? = null
    private var selectClassLayout: TextInputLayout? = null
    private var childOptionMap: Map<String, Int>? = null
    private var submitButton: Button? = null

    private var progressBar: ProgressBar? = null
    private var toolbar: MaterialToolbar? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.DialogFade)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_room_request, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before the dialog and its view are built, so the full-screen style is in
        // place when they are.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        platformToken = viewModel.platformToken.value
        platformBaseUrl = viewModel.platformBaseUrl.value

        // Requires the view model to already hold a base URL, because the non-null assertion
        // throws otherwise.
        apiService = ApiService(platformBaseUrl!!)

        selectChildLayout = view.findViewById(R.id.select_child_layout)
        selectClassLayout = view.findViewById(R.id.select_class_layout)
        submitButton = view.findViewById(R.id.submit_room_request_button)

        progressBar = view.findViewById(R.id.room_request_progress_bar)
        toolbar = view.findViewById(R.id.room_request_toolbar)

        toolbar?.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // Both fields share the same watcher logic so that a change in either re-checks the pair.
        // For example, picking a valid child while the class text is still empty keeps the button
        // disabled.
        arrayOf(selectChildLayout, selectClassLayout).forEach {
            it?.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    text: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    submitButton?.isEnabled = validateInput()
                }

                override fun afterTextChanged(p0: Editable?) {
                }
            })
        }
        submitButton?.setOnClickListener {
            // Copied into locals so the null checks below smart-cast them for the request call.
            val token = platformToken
            val platformUrl = platformBaseUrl
            if (token != null && platformUrl != null && validateInput()) {
                val childName = selectChildLayout?.editText?.text.toString()
                val className = selectClassLayout?.editText?.text.toString()

                // Ids are looked up by the exact displayed label. Typed text that is not one of
                // the labels yields null, and nothing is sent.
                val childId = childOptionMap?.get(childName)
                val classId = classOptionMap?.get(className)

                if (childId != null && classId != null) {
                    // Disabled while the request is in flight to block duplicate submissions. Each
                    // of the three callbacks re-enables it after showing its dialog.
                    submitButton?.isEnabled = false
                    apiService?.submitRoomRequest(
                        token,
                        childId,
                        classId,
                        onFailure = {
                            onFailure().also { submitButton?.isEnabled = true }
                        },
                        onError = { code, error ->
                            onError(code, error).also { submitButton?.isEnabled = true }
                        },
                        onResult = {
                            onSuccess(
                                childName,
                                className
                            ).also { submitButton?.isEnabled = true }
                        }
                    )
                }
            }
        }
        getOptions()
    }

    /**
     * Returns true only when the child text and the class text are both keys of their maps.
     * Matching is exact, so "ava" does not match a label "Ava".
     */
    private fun validateInput(): Boolean {
        val hasValidChild =
            childOptionMap?.containsKey(selectChildLayout?.editText?.text.toString()) ?: false
        if (!hasValidChild) {
            return false
        }

        return classOptionMap?.containsKey(selectClassLayout?.editText?.text.toString()) ?: false
    }

    /**
     * The action to perform when submitting a request fails
     */
    internal fun onFailure() {
        // Returns without showing anything when the fragment no longer has a context.
        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Oops")
            .setMessage("Your room request could not be submitted at this time. Please check your network connection and try again.")
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

    /**
     * The action to perform when submitting a request fails with an error and returns an error body
     */
    internal fun onError(code: Number, body: ErrorResponse?) {
        val messageBuilder = StringBuilder()

        // Picks a status-specific first line: 400 gives the generic submission error, 404 the
        // network hint, and any other code the try-later text. Each line ends with a newline.
        when (code) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                messageBuilder.append("There was an error with submitting your room request.")
                messageBuilder.appendLine()
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                messageBuilder.append("Your room request could not be submitted at this time. Please check your network connection and try again.")
                messageBuilder.appendLine()
            }
            else -> {
                messageBuilder.append("Your room request could not be submitted at this time. Please try again later.")
                messageBuilder.appendLine()
            }
        }
        // Each validation failure message from the body is appended on its own line after the
        // status line. A null body or null list adds nothing.
        body?.validationFailures?.forEach {
            messageBuilder.append(it.errorMessage)
            messageBuilder.appendLine()
        }

        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Oops")
            .setMessage(messageBuilder)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

    /**
     * The action to perform when submitting a request succeeds
     */
    internal fun onSuccess(childName: String?, className: String?) {
        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Room Request Submitted")
            .setMessage("Your request to add $childName to $className has been submitted.")
            .setPositiveButton("OK") { _, _ -> }
            .setOnDismissListener {
                // Leaving the screen is tied to dismissal so the user sees the confirmation before
                // the dialog closes.
                findNavController().popBackStack()
            }
            .show()
    }

    private fun getOptions() {
        // Launched in the view lifecycle scope, so the fetch is cancelled if the view is destroyed
        // before both responses arrive.
        viewLifecycleOwner.lifecycleScope.launch {
            // supervisorScope keeps one failing async from cancelling its sibling and the
            // enclosing scope. The failure then surfaces at await and reaches the catch below.
            supervisorScope {
                val deferredChildOptionResponse: Deferred<OptionResponse> = this.async {
                    // suspendCoroutine turns the callback API into a suspending call. onResult
                    // resumes with the response, while onFailure and onError resume with an
                    // exception; the onError exception carries the first validation failure
                    // message, if any.
                    suspendCoroutine { continuation ->
                        apiService?.getRoomRequestOptions(
                            appSessionToken = platformToken,
                            roomRequestOptions = RoomRequestOptions.CHILD,
                            onFailure = { continuation.resumeWithException(Exception()) },
                            onError = { _, response ->
                                val message = response?.validationFailures?.firstOrNull()?.errorMessage
                                continuation.resumeWithException(Exception(message))
                            },
                            onResult = {
                                continuation.resume(it)
                            }
                        )
                    }
                }
                // Started before either await, so both requests run at the same time.
                val deferredClassOptionResponse: Deferred<OptionResponse> = this.async {
                    suspendCoroutine { continuation ->
                        apiService?.getRoomRequestOptions(
                            appSessionToken = platformToken,
                            roomRequestOptions = RoomRequestOptions.CLASS,
                            onFailure = { continuation.resumeWithException(Exception()) },
                            onError = { _, response ->
                                val message = response?.validationFailures?.firstOrNull()?.errorMessage
                                continuation.resumeWithException(Exception(message))
                            },
                            onResult = {
                                continuation.resume(it)
                            }
                        )
                    }
                }
                // Both awaits must succeed before updateOptions runs. If the child request fails,
                // the class result is never awaited and the screen is closed.
                try {
                    val childOptions = deferredChildOptionResponse.await()
                        .result
                    val classOptions = deferredClassOptionResponse.await()
                        .result
                    updateOptions(childOptions, classOptions)
                } catch (error: Exception) {
                    // Shows the server's first validation message when there is one, and otherwise
                    // the fallback text.
                    Toast.makeText(
                        requireActivity(),
                        error.message ?: "There was an issue with getting your room request options",
                        Toast.LENGTH_LONG
                    ).show()
                    findNavController().popBackStack()
                }
            }
        }
    }

    /**
     * Each option contributes its label as the map key and its value as the id, so an option
     * labelled "Ava" with value 3 maps "Ava" to 3.
     */
    internal fun updateOptions(
        childOptions: Collection<OptionItemDto<Int>>,
        classOptions: Collection<OptionItemDto<Int>>
    ) {
        // associate keeps the last value for a repeated label. Two options both labelled "Room A"
        // with values 1 and 2 therefore map to 2, while the dropdown still lists the label twice.
        childOptionMap = childOptions.associate { it.label to it.value }
        classOptionMap = classOptions.associate { it.label to it.value }

        (selectChildLayout?.editText as? MaterialAutoCompleteTextView)
            ?.setSimpleItems(childOptions.map { it.label }.toTypedArray())
        (selectClassLayout?.editText as? MaterialAutoCompleteTextView)
            ?.setSimpleItems(classOptions.map { it.label }.toTypedArray())
        // The inputs and button are shown, and the spinner hidden, only once both option lists
        // have loaded.
        selectChildLayout?.visibility = View.VISIBLE
        selectClassLayout?.visibility = View.VISIBLE
        submitButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
    }
}
