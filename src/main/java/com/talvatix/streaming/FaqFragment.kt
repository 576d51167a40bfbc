/*
 * Shows a full-screen dialog listing the frequently asked questions. onCreate sets the dialog
 * style, onCreateView inflates the layout, and onViewCreated wires the toolbar and the list. The
 * list is built from string resources and passed to FaqAdapter. Tapping the toolbar's navigation
 * icon pops the navigation back stack to close the screen.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar

import java.util.ArrayList

class FaqFragment : DialogFragment() {

    private var recyclerView: RecyclerView? = null
    private var toolbar: MaterialToolbar? = null

    override fun onStart() {
        super.onStart()
        // The dialog window exists only after the dialog is created, so the fade animation is set
        // here rather than in onCreate.
        dialog?.window?.setWindowAnimations(R.style.DialogFade)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_faq,
            container, false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // DialogFragment reads its style when it builds the dialog, so setStyle must run in
        // onCreate before that happens.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.faq_toolbar)

        toolbar?.setNavigationOnClickListener {
            // Closing works through the NavController, so this dialog is expected to be opened as
            // a navigation destination.
            findNavController().popBackStack()
        }

        recyclerView = view.findViewById(R.id.faq_recycler_view)
        recyclerView?.isHorizontalScrollBarEnabled = false
        recyclerView?.isVerticalScrollBarEnabled = true
        // A vertical, non-reversed list, so entries appear top to bottom in the order getFaqList
        // gives.
        recyclerView?.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL, false)
        // A new list and adapter are made each time the view is created, so expanded rows are not
        // restored.
        recyclerView?.adapter = FaqAdapter(getFaqList())
    }

    /**
     * Pairs each question string with its answer string. The order here is the display order, and
     * getString needs the fragment attached to a context.
     */
    private fun getFaqList(): ArrayList<FaqItem>{
        val faqList = arrayListOf(
            FaqItem(
                getString(R.string.faq_no_video_question),
                getString(R.string.faq_no_video_answer)
            ),
            FaqItem(
                getString(R.string.faq_sessions_question),
                getString(R.string.faq_sessions_answer)
            ),
            FaqItem(
                getString(R.string.faq_register_family_question),
                getString(R.string.faq_register_family_answer)
            ),
            FaqItem(
                getString(R.string.faq_change_username_password_question),
                getString(R.string.faq_change_username_password_answer)
            ),
            FaqItem(
                getString(R.string.faq_passwordless_login_question),
                getString(R.string.faq_passwordless_login_answer)
            ),
            FaqItem(
                getString(R.string.faq_secure_viewing_question),
                getString(R.string.faq_secure_viewing_answer)
            ),
            FaqItem(
                getString(R.string.faq_pbj_question),
                getString(R.string.faq_pbj_answer)
            )
        )

        return faqList
    }
}
