/*
 * A full-screen dialog lets the user invite one person to their family by email and relation, and
 * sends that invite through ApiService. The token, base URL and family id are read from a view
 * model shared with the parent fragment only once, when the view is created, so later changes in
 * the view model are not seen here. Text and radio listeners call validateInput to switch the send
 * button on or off. A click sends one invitation and disables the button until a callback shows a
 * result dialog; only the success dialog closes the screen.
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
import android.widget.RadioGroup
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.HttpURLConnection

class InviteFamilyMemberFragment : DialogFragment() {

    private var toolbar: MaterialToolbar? = null

    /**
     * Scoped to the parent fragment so it shares the parent's session and viewer state;
     * requireParentFragment throws if this dialog has no parent fragment.
     */
    private val viewModel: TALVATIXViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )
    private var platformToken: String? = null
    private var platformBaseUrl: String? = null
    private var sendInviteButton: Button? = null
    private var emailField: EditText? = null
    private var relationRadioGroup: RadioGroup? = null
    private var familyId: Int? = null

    companion object {

        /**
         * Maps each radio button id to the relation label sent with the invitation; an unchecked
         * group reports -1, which is not a key, so validation fails.
         */
        private val radioMap = mapOf(
            R.id.family_member_relation_parent_guardian_option to "Parent/Guardian",
            R.id.family_member_relation_relative_option to "Relative",
        )
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart because the dialog window exists by then.
        dialog?.window?.setWindowAnimations(R.style.DialogFade)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_invite_family_member, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the dialog fill the screen with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.invite_family_member_toolbar)
        toolbar?.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // Extract data from view model.
        platformToken = viewModel.platformToken.value
        platformBaseUrl = viewModel.platformBaseUrl.value
        // Stays null unless viewer details have loaded successfully, and then the send click does
        // nothing.
        familyId = (viewModel.viewerDetails.value as? NetworkResponse.Success<ViewerDetails>)?.data?.familyId

        sendInviteButton = view.findViewById(R.id.send_invite_button)
        emailField = view.findViewById(R.id.family_member_email_field)
        relationRadioGroup = view.findViewById(R.id.family_member_relation_radio_group)

        // Only enable the button when data is valid.
        emailField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, so the button follows the field's current contents.
                sendInviteButton?.isEnabled = validateInput()
            }
        })

        relationRadioGroup?.setOnCheckedChangeListener { _, _ ->
            sendInviteButton?.isEnabled = validateInput()

        }

        sendInviteButton?.setOnClickListener {
            // If any session value is missing, the click is silently ignored.
            if (platformToken != null && platformBaseUrl != null && familyId != null && validateInput()) {
                val api = ApiService(platformBaseUrl!!)
                val email = emailField!!.text.toString()
                // validateInput has just confirmed that the checked id is a key in radioMap, so
                // this lookup returns a label.
                val relation = radioMap[relationRadioGroup!!.checkedRadioButtonId]!!


                // Stays disabled while the request is pending, so repeated taps cannot send
                // duplicate invites; each callback turns it back on.
                sendInviteButton?.isEnabled = false

                api.inviteViewersToFamily(
                    platformToken,
                    familyId!!,
                    arrayListOf(CreateInvitationDto(email, relation)),
                    {
                        onFailure()
                        sendInviteButton?.isEnabled = true
                    },
                    { code, errorResponse ->
                        onError(code, errorResponse)
                        sendInviteButton?.isEnabled = true
                    },
                    { _ ->
                        onSuccess(email)
                        sendInviteButton?.isEnabled = true
                    }
                )
            }
        }
    }

    /**
     * Only blankness is checked, not email format; for example, "  " with Relative checked returns
     * false, and "x" with Relative checked returns true.
     */
    private fun validateInput(): Boolean {
        // Make sure the email isn't blank and a known relation is selected.
         return emailField?.text?.isNotBlank() == true
                 && radioMap[relationRadioGroup?.checkedRadioButtonId] != null
    }

    @VisibleForTesting
    internal fun onFailure() {
        // If the fragment is no longer attached, no dialog is shown.
        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Oops")
            .setMessage("Your invite could not be sent at this time. Please check your network connection and try again.")
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

    @VisibleForTesting
    internal fun onError(code: Number, body: ErrorResponse?) {
        val message = StringBuilder()

        // A 400 gets a general error heading, a 404 gets the network-connection heading, and any
        // other code gets the try-again-later heading.
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            message.append("There was an error with sending your invite.").append('\n')
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            message.append("Your invite could not be sent at this time. Please check your network connection and try again.").append('\n')
        } else {
            message.append("Your invite could not be sent at this time. Please try again later.").append('\n')
        }

        // Each validation failure message goes on its own line under the heading; for example, a
        // 400 with two failures gives three lines.
        body?.validationFailures?.forEach { vf ->
            message.append(vf.errorMessage).append('\n')
        }


        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Oops")
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

    @VisibleForTesting
    internal fun onSuccess(email:String = "the family member") {
        MaterialAlertDialogBuilder(context ?: return)
            .setTitle("Invitation Sent")
            .setMessage("An email has been sent to $email inviting them to join your family!")
            .setPositiveButton("OK") { _,_ -> }
            .setOnDismissListener { findNavController().popBackStack() }
            .show()
    }
}
