/*
 * Shows an expanded bottom sheet of support actions. Most buttons move to another screen through
 * the nav controller, and logout posts a fragment result instead. The view model is shared with
 * the nearest TALVATIXFragment ancestor, found by walking up the parent chain. Its feature list
 * controls whether the room request button stays visible. The layout is inflated in onCreateView,
 * and the buttons are looked up and wired in onViewCreated.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SupportBottomSheet : BottomSheetDialogFragment() {

    /**
     * Shares the view model owned by the nearest TALVATIXFragment ancestor, so feature data matches
     * the host screen; throws if no such ancestor exists.
     */
    private val viewModel: TALVATIXViewModel by viewModels(ownerProducer = { getTALVATIXFragment() })

    /**
     * These are set in onViewCreated; the null-safe calls below skip any button whose id is not in
     * the layout.
     */
    private var rootView: View? = null
    private var liveChatButton: View? = null
    private var faqButton: View? = null
    private var inviteButton: View? = null
    private var ticketButton: View? = null
    private var logoutButton: View? = null
    private var roomRequestButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.support_bottom_sheet, container, false)

        // Open the sheet fully expanded
        val behavior = (dialog as BottomSheetDialog).behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        liveChatButton = rootView!!.findViewById(R.id.support_live_chat_button)
        faqButton = rootView!!.findViewById(R.id.support_faq_button)
        inviteButton = rootView!!.findViewById(R.id.support_invite_button)
        ticketButton = rootView!!.findViewById(R.id.support_ticket_button)
        logoutButton = rootView!!.findViewById(R.id.support_logout_button)
        roomRequestButton = rootView!!.findViewById(R.id.support_room_request_button)

        liveChatButton?.setOnClickListener {
            // Each action starts from streamFragment, and navigate throws if the current
            // destination has no such action.
            findNavController().navigate(R.id.action_streamFragment_to_liveChatFragment)
        }
        faqButton?.setOnClickListener {
            findNavController().navigate(R.id.action_streamFragment_to_faqFragment)
        }
        inviteButton?.setOnClickListener {
            findNavController().navigate(R.id.action_streamFragment_to_inviteFamilyMemberFragment)
        }
        ticketButton?.setOnClickListener {
            findNavController().navigate(R.id.action_streamFragment_to_ticketFragment)
        }
        roomRequestButton?.setOnClickListener {
            findNavController().navigate(R.id.action_streamFragment_to_roomRequestFragment)
        }

        viewModel.features.observe(viewLifecycleOwner) { featureResource ->
            if (featureResource !is NetworkResponse.Success || featureResource.data.contains("RoomRequest")) {
                return@observe
            }

            // Room requests are not an available feature: hide the button
            roomRequestButton?.let { button ->
                button.visibility = View.GONE
                // The as? cast yields null outside a ConstraintLayout, so the end constraint is
                // cleared only when the button sits in one.
                val layoutParams = button.layoutParams as? ConstraintLayout.LayoutParams
                layoutParams?.endToEnd = ConstraintLayout.LayoutParams.UNSET
            }
        }

        logoutButton?.setOnClickListener {
            // The result goes through this fragment's parent fragment manager to any listener
            // registered for EXIT_EVENT.
            setFragmentResult(TALVATIXFragment.EXIT_EVENT, bundleOf(TALVATIXFragment.USER_MANUALLY_LOGGED_OUT to true))
        }
    }

    /**
     * The search starts at the parent rather than this fragment and returns the first
     * TALVATIXFragment it meets. For a sheet inside a child fragment of a TALVATIXFragment, it
     * takes two steps.
     */
    private fun Fragment.getTALVATIXFragment(): Fragment {
        var parentFragment = this.parentFragment
        while (parentFragment != null) {
            if (parentFragment is TALVATIXFragment) {
                return parentFragment
            }
            parentFragment = parentFragment.parentFragment
        }

        // Reached when the sheet is not nested under a TALVATIXFragment.
        throw IllegalStateException("Fragment $this is not a descendant of a TALVATIXFragment")
    }

    companion object {
        /**
         * The tag under which this sheet can be shown and looked up in a fragment manager.
         */
        const val TAG = "SupportBottomSheet"
    }
}
