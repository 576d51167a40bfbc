/*
 * Shows a full-screen support ticket form that prefills name, email and location from the shared
 * view model's viewer details when they loaded successfully. Each edit in any of the four fields
 * re-checks that all are non-blank and toggles the send button. Tapping send posts the four values
 * through an ApiService built for the support URL. The failure, error and result callbacks each
 * show a dialog and re-enable the button, and dismissing the success dialog pops the back stack.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.HttpURLConnection

class TicketFragment : DialogFragment() {
    // Shared with the parent fragment
    private val viewModel: TALVATIXViewModel by viewModels(ownerProducer = { requireParentFragment() })

    companion object {
        // Read once when the class is initialised: the JVM system property wins when set,
        // otherwise the built-in default is used.
        val SUPPORT_BASE_URL: String =
            System.getProperty("support.base.url", "https://api.ticket-service.example")
    }

    private var toolbar: MaterialToolbar? = null
    private var platformToken: String? = null
    private var viewerDetails: ViewerDetails? = null

    // Fields
    private var fullNameField: EditText? = null
    private var emailField: EditText? = null
    private var preschoolField: EditText? = null
    private var ticketDetailsField: EditText? = null
    internal var sendTicketButton: Button? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.DialogFade)
    }

    /**
     * This order is the order validateInput checks the fields in; a field that is still null fails
     * validation.
     */
    private fun getFields(): Array<EditText?> {
        return arrayOf(fullNameField, emailField, preschoolField, ticketDetailsField)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ticket, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.ticket_toolbar)
        toolbar?.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        platformToken = viewModel.platformToken.value

        // Any state other than NetworkResponse.Success leaves this null, so the prefill below is
        // skipped and the fields start empty.
        viewerDetails = (viewModel.viewerDetails.value as? NetworkResponse.Success)?.data


        fullNameField = view.findViewById(R.id.full_name_field)
        emailField = view.findViewById(R.id.email_field)
        preschoolField = view.findViewById(R.id.preschool_field)
        ticketDetailsField = view.findViewById(R.id.ticket_details_field)

        sendTicketButton = view.findViewById(R.id.send_ticket_button)

        viewerDetails?.let {
            fullNameField?.setText(it.fullName)
            emailField?.setText(it.emailAddress)
            preschoolField?.setText(it.locationName)
        }

        // Listeners are attached after the prefill, so those setText calls do not change the
        // button; until the first edit, its enabled state comes from the layout.
        getFields().forEach {
            it?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    sendTicketButton?.isEnabled = validateInput()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }

        sendTicketButton?.setOnClickListener {
            // Checked again here because the button may still be enabled from the layout before
            // any text change ran.
            if(!validateInput()){
                return@setOnClickListener
            }
            val apiService = ApiService(SUPPORT_BASE_URL)
            val fullName = fullNameField!!.text.toString()
            val email = emailField!!.text.toString()
            val preschool = preschoolField!!.text.toString()
            val ticketDetails = ticketDetailsField!!.text.toString()


            // Kept disabled while the request runs so repeated taps cannot send duplicate tickets;
            // each of the three callbacks turns it back on.
            sendTicketButton?.isEnabled = false
            apiService.sendSupportTicket(
                fullName, email, preschool, ticketDetails,
                onFailure = {
                    onFailure()
                    sendTicketButton?.isEnabled = true
                },
                onError = { statusCode, errorResponse ->
                    onError(statusCode)
                    sendTicketButton?.isEnabled = true
                },
                onResult = { response ->
                    onSuccess()
                    sendTicketButton?.isEnabled = true
                }
            )
        }

    }

    private fun validateInput(): Boolean {
        getFields().forEach {
            // A null field gives null, which is not false, so it fails just like blank text; for
            // example "  " makes this return false.
            if (it?.text?.isNullOrBlank() != false) {
                return false
            }
        }
        return true
    }

    fun onFailure() {
        // When the fragment is detached, context is null and the function returns before showing
        // either the toast or the dialog.
        Toast.makeText(context ?: return, "Failed to send support ticket", Toast.LENGTH_SHORT).show()

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Oops")
            .setMessage("Your support ticket could not be submitted at this time. Please check your network connection and try again.")
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

    fun onError(statusCode: Number) {
        var errorMessage = "Your support ticket could not be submitted at this time. Please try again later."
        // 400 asks the user to check their input, 404 points at the network, and any other code
        // keeps the generic message.
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            errorMessage = "There was an error with sending your ticket. Please verify the information entered is correct."
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            errorMessage = "Your support ticket could not be submitted at this time. Please check your network connection and try again."
        }
        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Oops")
            .setMessage(errorMessage)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

    fun onSuccess() {

        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Success")
            .setMessage("Your support ticket has been submitted successfully. You should receive a response via email within 1 business day.")
            .setPositiveButton("OK") { _, _ -> }
            .setOnDismissListener {
                // Closing the success dialog in any way also leaves the ticket screen.
                findNavController().popBackStack()
            }
            .show()
    }

}
