/*
 * Exercises the support bottom sheet and the dialogs it opens against the StandIn server: FAQ,
 * live chat, family invite, support ticket and room request. Helpers open the sheet from
 * StreamFragment, find the dialogs in the host fragment's child manager and read the server's
 * request log, including JSON bodies. The form tests share one pattern. Send is enabled only for
 * valid input, a success dialog's button closes the form, server rejections list their messages,
 * and onError is called directly to check the 404 and 5xx wordings.
 */
package com.talvatix.streaming

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.talvatix.StandIn
import com.talvatix.click
import com.talvatix.host
import com.talvatix.latestDialog
import com.talvatix.message
import com.talvatix.shows
import com.talvatix.signedIn
import com.talvatix.stream
import com.talvatix.waitUntil
import com.talvatix.viewer.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupportMenuTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Taps the menu button on the stream screen and waits until the sheet tagged
     * SupportBottomSheet in StreamFragment's child manager has a view.
     */
    private fun MainActivity.openMenu(): View {
        stream().requireView().findViewById<View>(R.id.support_menu_button).performClick()
        waitUntil { stream().childFragmentManager.findFragmentByTag("SupportBottomSheet")?.view != null }
        return stream().childFragmentManager.findFragmentByTag("SupportBottomSheet")!!.requireView()
    }

    /**
     * The menu's dialogs live in the host fragment's child manager, not in the stream's. A dialog
     * fragment counts only while it has a view, so one that was added but not yet created, or one
     * already closed, gives null.
     */
    private inline fun <reified T : DialogFragment> MainActivity.opened(): T? =
        host().childFragmentManager.fragments.firstOrNull { it is T && it.view != null } as T?

    private inline fun <reified T : DialogFragment> MainActivity.open(button: Int): T {
        openMenu().findViewById<View>(button).performClick()
        waitUntil { opened<T>() != null }
        return opened<T>()!!
    }

    private fun DialogFragment.field(id: Int) = requireView().findViewById<EditText>(id)

    private fun DialogFragment.enabled(id: Int) = requireView().findViewById<View>(id).isEnabled

    /**
     * Takes the toolbar's first ImageButton child as its navigation button and clicks it.
     */
    private fun MaterialToolbar.back() = children.first { it is ImageButton }.performClick()

    private fun sent(path: String) = standIn.requests.firstOrNull { it.startsWith("POST $path") }

    /** Sends, then closes the dialog before the answer comes, so the answer finds it gone. */
    private fun DialogFragment.sendAndClose(button: Int) {
        val send = requireView().findViewById<View>(button)
        send.performClick()
        dismissNow()
        // The send button is expected to be disabled while the request is out and enabled again
        // once the answer is handled, so this waits until the late answer has been handled with
        // the dialog already gone.
        waitUntil { send.isEnabled }
    }

    /**
     * Each of the five menu items must open its own dialog class with a view. Dismissing the
     * dialog lets the next pass start from a freshly opened menu.
     */
    @Test
    fun menuButtonsOpenTheirDialogs() {
        val activity = signedIn("parent", "sunshine")
        val buttons = mapOf(
            R.id.support_live_chat_button to LiveChatFragment::class.java,
            R.id.support_faq_button to FaqFragment::class.java,
            R.id.support_invite_button to InviteFamilyMemberFragment::class.java,
            R.id.support_ticket_button to TicketFragment::class.java,
            R.id.support_room_request_button to RoomRequestFragment::class.java,
        )
        for ((button, dialog) in buttons) {
            activity.openMenu().findViewById<View>(button).performClick()
            waitUntil { activity.host().childFragmentManager.fragments.any { dialog.isInstance(it) && it.view != null } }
            (activity.host().childFragmentManager.fragments.first { dialog.isInstance(it) } as DialogFragment).dismiss()
        }
    }

    @Test
    fun roomRequestIsHiddenWithoutTheFeatureAndLogOutSignsOut() {
        // grandma lacks the room request feature, so that item is gone. Log Out must call the
        // sign-out endpoint and show the logout message.
        val activity = signedIn("grandma", "cookies")
        val menu = activity.openMenu()
        assertEquals(View.GONE, menu.findViewById<View>(R.id.support_room_request_button).visibility)

        menu.findViewById<View>(R.id.support_logout_button).performClick()
        waitUntil { activity.shows("Logged out successfully") }
        assertTrue(standIn.requests.any { it.startsWith("GET /api/Mobile/account/sign-out") })
    }

    @Test
    fun faqRowsExpandAndCollapseAndBackClosesIt() {
        val activity = signedIn("parent", "sunshine")
        val faq = activity.open<FaqFragment>(R.id.support_faq_button)
        val rows = faq.requireView().findViewById<RecyclerView>(R.id.faq_recycler_view)
        // Seven FAQ entries are expected.
        assertEquals(7, rows.adapter!!.itemCount)

        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        val answer = row.findViewById<View>(R.id.faq_item_content)
        assertFalse(answer.isShown)
        // Each click on a row toggles its answer and turns the arrow to 90 degrees or back to 0.
        row.performClick()
        assertTrue(answer.isShown)
        assertEquals(90f, row.findViewById<View>(R.id.faq_item_arrow).rotation)
        row.performClick()
        assertFalse(answer.isShown)
        assertEquals(0f, row.findViewById<View>(R.id.faq_item_arrow).rotation)

        faq.requireView().findViewById<MaterialToolbar>(R.id.faq_toolbar).back()
        waitUntil { activity.opened<FaqFragment>() == null }
    }

    @Test
    fun liveChatLoadsWithJavaScriptAndHandsOverTheViewerQuotedSafely() {
        // grandma's name holds double and single quotes, so the script must pass it through
        // JSONObject.quote to stay a valid JavaScript string.
        val activity = signedIn("grandma", "cookies")
        val chat = activity.open<LiveChatFragment>(R.id.support_live_chat_button)
        val web = chat.requireView().findViewById<WebView>(R.id.live_chat_web_view)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(shadowOf(web).lastLoadedUrl.contains("livechat"))

        // Robolectric's WebView loads no page, so onPageFinished is called by hand to make the
        // fragment's client run its script.
        web.webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(script.contains("setName(" + JSONObject.quote("Gail \"Gran\" O'Neil") + ")"))
        assertTrue(script.contains("setEmail(\"gail@example.com\")"))
    }

    @Test
    fun inviteNeedsAnEmailAndARelationAndSendsIntoTheViewersFamily() {
        val activity = signedIn("parent", "sunshine")
        val invite = activity.open<InviteFamilyMemberFragment>(R.id.support_invite_button)
        // Send needs both a non-blank email and a chosen relation; an email of spaces counts as
        // empty.
        assertFalse(invite.enabled(R.id.send_invite_button))
        invite.field(R.id.family_member_email_field).setText("sam@example.com")
        assertFalse(invite.enabled(R.id.send_invite_button))
        invite.requireView().findViewById<RadioButton>(R.id.family_member_relation_relative_option).isChecked = true
        assertTrue(invite.enabled(R.id.send_invite_button))
        invite.field(R.id.family_member_email_field).setText("  ")
        assertFalse(invite.enabled(R.id.send_invite_button))
        invite.field(R.id.family_member_email_field).setText("sam@example.com")

        invite.requireView().findViewById<View>(R.id.send_invite_button).performClick()
        waitUntil { latestDialog().shows("Invitation Sent") }
        // The body carries parent's familyId 10 and the chosen relation as viewerType Relative.
        assertEquals(
            "POST /api/Mobile/account/invite {\"familyId\":10,\"invitees\":[{\"email\":\"sam@example.com\",\"viewerType\":\"Relative\"}]}",
            sent("/api/Mobile/account/invite")
        )
        assertEquals("An email has been sent to sam@example.com inviting them to join your family!", latestDialog().message())
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        waitUntil { activity.opened<InviteFamilyMemberFragment>() == null }

        val again = activity.open<InviteFamilyMemberFragment>(R.id.support_invite_button)
        again.field(R.id.family_member_email_field).setText("sam@example.com")
        again.requireView().findViewById<RadioButton>(R.id.family_member_relation_relative_option).isChecked = true
        // A second invite is closed before its answer arrives.
        again.sendAndClose(R.id.send_invite_button)
    }

    @Test
    fun rejectedOrUnsentInvitesSayWhy() {
        val activity = signedIn("parent", "sunshine")
        val invite = activity.open<InviteFamilyMemberFragment>(R.id.support_invite_button)
        // The server rejects this address. The dialog lists each validation message after the
        // heading, one per line, each ending in a newline.
        invite.field(R.id.family_member_email_field).setText("not-an-email")
        invite.requireView().findViewById<RadioButton>(R.id.family_member_relation_parent_guardian_option).isChecked = true
        invite.requireView().findViewById<View>(R.id.send_invite_button).performClick()
        waitUntil { latestDialog().shows("Oops") }
        assertEquals(
            "There was an error with sending your invite.\n'not-an-email' is not a valid email address.\n",
            latestDialog().message()
        )

        // Called directly: 404 gives the network wording with no extra lines, while 500 gives the
        // try-later wording followed by each validation message.
        invite.onError(404, null)
        assertEquals(
            "Your invite could not be sent at this time. Please check your network connection and try again.\n",
            latestDialog().message()
        )
        invite.onError(500, ErrorResponse(arrayOf(ValidationError("Email", "Try later."))))
        assertEquals("Your invite could not be sent at this time. Please try again later.\nTry later.\n", latestDialog().message())

        // With the server stopped the send cannot connect, and the test expects the same network
        // wording as a 404.
        standIn.stop()
        invite.requireView().findViewById<View>(R.id.send_invite_button).performClick()
        waitUntil { latestDialog().message().startsWith("Your invite could not be sent at this time. Please check your network") }
    }

    @Test
    fun ticketIsPrefilledAndSentOnceAllFourFieldsHoldText() {
        val activity = signedIn("parent", "sunshine")
        val ticket = activity.open<TicketFragment>(R.id.support_ticket_button)
        // Name, email and centre come prefilled for parent; only the details field starts empty,
        // so Send stays off until it is filled.
        assertEquals("Pat Parent", ticket.field(R.id.full_name_field).text.toString())
        assertEquals("pat@example.com", ticket.field(R.id.email_field).text.toString())
        assertEquals("Maple Street Centre", ticket.field(R.id.preschool_field).text.toString())
        assertFalse(ticket.enabled(R.id.send_ticket_button))
        ticket.field(R.id.ticket_details_field).setText("The playground camera is dark.")
        assertTrue(ticket.enabled(R.id.send_ticket_button))
        // A field holding only a space disables Send again.
        ticket.field(R.id.preschool_field).setText(" ")
        assertFalse(ticket.enabled(R.id.send_ticket_button))
        ticket.field(R.id.preschool_field).setText("Maple Street Centre")

        ticket.requireView().findViewById<View>(R.id.send_ticket_button).performClick()
        waitUntil { latestDialog().shows("Success") }
        assertEquals(
            "POST /api/v1/email/support {\"fullName\":\"Pat Parent\",\"userEmail\":\"pat@example.com\"," +
                "\"centerName\":\"Maple Street Centre\",\"ticketReason\":\"The playground camera is dark.\"}",
            sent("/api/v1/email/support")
        )
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        waitUntil { activity.opened<TicketFragment>() == null }

        val again = activity.open<TicketFragment>(R.id.support_ticket_button)
        again.field(R.id.ticket_details_field).setText("Still dark.")
        // A second ticket is closed before its answer arrives.
        again.sendAndClose(R.id.send_ticket_button)
    }

    @Test
    fun rejectedOrUnsentTicketsSayWhy() {
        val activity = signedIn("parent", "sunshine")
        val ticket = activity.open<TicketFragment>(R.id.support_ticket_button)
        // The server rejects the malformed email. Unlike invites, the ticket dialog shows one
        // fixed sentence without the server's messages.
        ticket.field(R.id.email_field).setText("pat-at-example")
        ticket.field(R.id.ticket_details_field).setText("Help")
        ticket.requireView().findViewById<View>(R.id.send_ticket_button).performClick()
        waitUntil { latestDialog().shows("Oops") }
        assertEquals(
            "There was an error with sending your ticket. Please verify the information entered is correct.",
            latestDialog().message()
        )

        // Ticket onError takes only the status: 404 gives the network wording and 503 the
        // try-later one.
        ticket.onError(404)
        assertEquals(
            "Your support ticket could not be submitted at this time. Please check your network connection and try again.",
            latestDialog().message()
        )
        ticket.onError(503)
        assertEquals("Your support ticket could not be submitted at this time. Please try again later.", latestDialog().message())

        standIn.stop()
        ticket.requireView().findViewById<View>(R.id.send_ticket_button).performClick()
        // A send that cannot connect shows a toast, and the dialog still carries the network
        // wording.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to send support ticket" }
        assertTrue(latestDialog().message().contains("Please check your network connection"))
    }

    @Test
    fun roomRequestLoadsOptionsAndSubmitsOnlyMatchingChoices() {
        val activity = signedIn("parent", "sunshine")
        val request = activity.open<RoomRequestFragment>(R.id.support_room_request_button)
        val child = request.requireView().findViewById<TextInputLayout>(R.id.select_child_layout)
        val room = request.requireView().findViewById<TextInputLayout>(R.id.select_class_layout)
        // The child and class pickers appear once the options have loaded, and the progress bar is
        // hidden by then.
        waitUntil { child.isShown && room.isShown }
        assertFalse(request.requireView().findViewById<View>(R.id.room_request_progress_bar).isShown)

        // Submit stays off until both texts match an option label exactly, so Infant does not
        // match Infants.
        child.editText!!.setText("Ava Parent")
        assertFalse(request.enabled(R.id.submit_room_request_button))
        room.editText!!.setText("Infant")
        assertFalse(request.enabled(R.id.submit_room_request_button))
        room.editText!!.setText("Infants")
        assertTrue(request.enabled(R.id.submit_room_request_button))

        request.requireView().findViewById<View>(R.id.submit_room_request_button).performClick()
        waitUntil { latestDialog().shows("Room Request Submitted") }
        // The chosen labels are sent as their ids, 101 for Ava Parent and 201 for Infants.
        assertEquals("POST /api/Mobile/room-request/submit {\"childId\":101,\"classId\":201}", sent("/api/Mobile/room-request/submit"))
        assertEquals("Your request to add Ava Parent to Infants has been submitted.", latestDialog().message())
        (latestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        waitUntil { activity.opened<RoomRequestFragment>() == null }

        val again = activity.open<RoomRequestFragment>(R.id.support_room_request_button)
        waitUntil { again.requireView().findViewById<View>(R.id.select_child_layout).isShown }
        again.requireView().findViewById<TextInputLayout>(R.id.select_child_layout).editText!!.setText("Ava Parent")
        again.requireView().findViewById<TextInputLayout>(R.id.select_class_layout).editText!!.setText("Infants")
        again.sendAndClose(R.id.submit_room_request_button)
    }

    @Test
    fun roomRequestClosesWhenItsOptionsFailToLoad() {
        val activity = signedIn("parent", "sunshine")
        // With the server stopped before opening, the options load fails. The test expects a toast
        // and the dialog to be removed from the host's child manager.
        standIn.stop()
        activity.openMenu().findViewById<View>(R.id.support_room_request_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "There was an issue with getting your room request options" }
        waitUntil { activity.host().childFragmentManager.fragments.none { it is RoomRequestFragment } }
    }

    @Test
    fun roomRequestErrorsAndOptionMapsFollowTheirRules() {
        val activity = signedIn("grandma", "cookies")
        val request = activity.open<RoomRequestFragment>(R.id.support_room_request_button)
        waitUntil { !request.requireView().findViewById<View>(R.id.room_request_progress_bar).isShown }
        // Options built here vary only in id and label.
        val option = { id: Int, label: String -> OptionItemDto(id, label, Any(), false) }
        // Two options under one label: the later id is the one submitted.
        request.updateOptions(listOf(option(1, "Ava"), option(2, "Ava")), listOf(option(9, "Infants")))
        request.requireView().findViewById<TextInputLayout>(R.id.select_child_layout).editText!!.setText("Ava")
        request.requireView().findViewById<TextInputLayout>(R.id.select_class_layout).editText!!.setText("Infants")
        request.requireView().findViewById<View>(R.id.submit_room_request_button).performClick()
        // This submission is rejected by the server, and each of its messages follows the heading
        // on its own line.
        waitUntil { latestDialog().shows("Oops") }
        assertEquals(
            "There was an error with submitting your room request.\nThat child is not in your family.\nThat class is not at your centre.\n",
            latestDialog().message()
        )
        assertEquals("POST /api/Mobile/room-request/submit {\"childId\":2,\"classId\":9}", sent("/api/Mobile/room-request/submit"))

        // 404 and 500 without a body give the two fixed wordings, each ending in a newline.
        request.onError(404, null)
        assertEquals(
            "Your room request could not be submitted at this time. Please check your network connection and try again.\n",
            latestDialog().message()
        )
        request.onError(500, null)
        assertEquals("Your room request could not be submitted at this time. Please try again later.\n", latestDialog().message())
    }
}
